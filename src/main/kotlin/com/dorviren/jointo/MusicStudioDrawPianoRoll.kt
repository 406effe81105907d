/*
 * Paints one clip's piano roll in back-to-front layers: pitch-row lanes, vertical grid lines,
 * shading past the pattern end, note blocks, the playhead, the drag band, and then the key column
 * on top. Time value q maps to x as keyWidth + q * rollZoom - rollScrollX. Pitch maps to row 127 -
 * pitch, and rows are offset upward by rollTop. The band state is only read here.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlin.math.max

// Draws the piano roll canvas (rows, grid, notes, playhead and selection band).
internal fun DrawScope.drawPianoRoll(
    state: MusicEditorState,
    clip: MClip,
    rowHeight: Float,
    keyWidth: Float,
    track: MTrack,
    measurer: TextMeasurer,
    band: MutableState<Pair<Offset, Offset>?>
) {
    val p = state.project
    val w = size.width
    val h = size.height
    val z = state.rollZoom
    val sx = state.rollScrollX
    val top = state.rollTop
    val patQ = MusicNotes.patternQ(p, clip)
    val qpb = MusicNotes.qPerBar(p)
    // rows
    val firstRow = (top / rowHeight).toInt().coerceAtLeast(0)
    val lastRow = ((top + h) / rowHeight).toInt().coerceAtMost(127)
    for (r in firstRow..lastRow) {
        // Row 0 is pitch 127, so higher pitches sit nearer the top.
        val pitch = 127 - r
        val y = r * rowHeight - top
        // Pitch classes 1, 3, 6, 8 and 10 are the black keys.
        val black = pitch.mod(12) in setOf(1, 3, 6, 8, 10)
        val inS = MusicTheory.inScale(pitch, p.key, p.scale)
        // Rows outside the key and scale get one fixed tint, whether black or white.
        val baseBg = if (!inS) Color(0xFFEDEAF5) else if (black) MusicUi.laneB else MusicUi.laneA
        drawRect(baseBg, Offset(keyWidth, y), Size(w - keyWidth, rowHeight))
        // octave boundary
        if (pitch.mod(12) == 0) {
            drawLine(MusicUi.ink.copy(alpha = 0.18f), Offset(keyWidth, y + rowHeight), Offset(w, y + rowHeight), 1f)
        }
    }
    // grid
    val q0 = floor(sx / z / state.grid).toInt()
    val q1 = ((sx + w) / z / state.grid).toInt() + 1
    for (k in q0..q1) {
        val q = k * state.grid
        val x = keyWidth + (q * z - sx).toFloat()
        if (x < keyWidth) continue
        // Both tests allow 1e-6 for floating error. With qpb 4 and grid 0.25, k=16 gives q=4, a
        // bar line (0.28). k=2 gives q=0.5, a plain line (0.05).
        val isBar = abs(q / qpb - Math.round(q / qpb)) < 1e-6
        val isBeat = abs(q - Math.round(q)) < 1e-6
        val a = if (isBar) 0.28f else if (isBeat) 0.12f else 0.05f
        drawLine(MusicUi.ink.copy(alpha = a), Offset(x, 0f), Offset(x, h), 1f)
    }
    // pattern end shading
    val xe = keyWidth + (patQ * z - sx).toFloat()
    // Shading is drawn only when the pattern end lies inside the note area.
    if (xe in keyWidth..w) {
        drawRect(Color.Black.copy(alpha = 0.04f), Offset(xe, 0f), Size(w - xe, h))
        drawLine(MusicUi.sel, Offset(xe, 0f), Offset(xe, h), 2f)
    }
    // notes
    val col = MusicUi.c(track.color)
    clip.notes.forEachIndexed { i, n ->
        val y = (127 - n.pitch) * rowHeight - top
        // Skips notes whose row lies wholly above or below the view.
        if (y + rowHeight < 0 || y > h) return@forEachIndexed
        val x0 = keyWidth + (n.start * z - sx).toFloat()
        val x1 = keyWidth + (n.end * z - sx).toFloat()
        if (x1 < keyWidth || x0 > w) return@forEachIndexed
        val sel = i in state.selNotes
        // Higher velocity gives a more opaque note: vel 0 gives 0.35 and vel 1 gives 1.0.
        val bg = col.copy(alpha = 0.35f + 0.65f * n.vel)
        // The left edge is clipped to the key column. The width keeps a 1px gap but never drops
        // below 3px, so very short notes stay visible.
        val nx = max(x0, keyWidth)
        val nw = max(3f, x1 - nx - 1f)
        drawRoundRect(bg, Offset(nx, y + 1f), Size(nw, rowHeight - 2f), CornerRadius(3f))
        if (sel) {
            drawRoundRect(MusicUi.ink, Offset(nx, y + 1f), Size(nw, rowHeight - 2f), CornerRadius(3f), style = Stroke(width = 2f))
        }
    }
    // playhead
    val phq = (state.playhead / p.barSec - clip.startBar) * qpb
    val phx = keyWidth + (phq * z - sx).toFloat()
    if (phx in keyWidth..w) drawLine(MusicUi.head, Offset(phx, 0f), Offset(phx, h), 2f)
    // selection band
    band.value?.let { (a, b) ->
        val rx = minOf(a.x, b.x); val ry = minOf(a.y, b.y)
        val rw = (a.x - b.x).absoluteValue; val rh = (a.y - b.y).absoluteValue
        drawRect(MusicUi.sel.copy(alpha = 0.12f), Offset(rx, ry), Size(rw, rh))
        drawRect(MusicUi.sel, Offset(rx, ry), Size(rw, rh), style = Stroke(1f))
    }
    // key column (painted last so notes never draw over it)
    drawRect(Color.White, Offset.Zero, Size(keyWidth, h))
    for (r in firstRow..lastRow) {
        val pitch = 127 - r
        val y = r * rowHeight - top
        val black = pitch.mod(12) in setOf(1, 3, 6, 8, 10)
        // Black keys cover 62% of the key width.
        if (black) drawRect(MusicUi.ink, Offset(0f, y), Size(keyWidth * 0.62f, rowHeight))
        drawLine(MusicUi.line, Offset(0f, y + rowHeight), Offset(keyWidth, y + rowHeight), 1f)
        // Only rows with pitch class 0 are labeled, just right of the black-key area.
        if (pitch.mod(12) == 0) {
            val nm = MusicTheory.noteName(pitch)
            drawText(measurer, nm, Offset(keyWidth * 0.64f, y + 1f),
                TextStyle(color = MusicUi.muted, fontSize = 8.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        }
    }
    // Draws the divider between the keys and the note area.
    drawLine(MusicUi.line, Offset(keyWidth, 0f), Offset(keyWidth, h), 1f)
}
