package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/* ================= Step grid (drum pattern editor) ================= */

/**
 * One row per GM drum sound of [MusicInstrumentSpec.DRUM_MAP], then one for every other pitch the
 * clip already holds, and [steps] columns of [step] quarters each. A tap toggles a hit (see
 * [stepGridTap]); a tap on a row label previews the sound.
 */
@Composable
internal fun BoxWithConstraintsScope.StepGridContent(
    c: MClip, steps: Int, step: Double, t: MTrack, st: MusicEditorState, p: MusicProject, tm: TextMeasurer,
) {
    val density = LocalDensity.current.density
    val labelW = 84f * density
    // Pitches outside the drum map stay editable in rows of their own, lowest first.
    val extra = c.notes.map { it.pitch }.distinct().sorted()
        .filter { pc -> MusicInstrumentSpec.DRUM_MAP.none { it.first == pc } }
    val rows = MusicInstrumentSpec.DRUM_MAP.map { it.first to td(it.second) } +
        extra.map { it to MusicTheory.noteName(it) }
    // Steps per quarter note, so beat lines fall every 4 cells at 0.25.
    val perBeat = (1.0 / step).toInt().coerceAtLeast(1)
    Canvas(Modifier.fillMaxSize().pointerInput(c.id, steps, step, rows) {
        stepGridTap(rows, labelW, steps, t, step, st, c)
    }) {
        // A tap edits the clip in place; reading the revision here redraws the grid at once.
        st.rev
        val rowH = size.height / rows.size
        val cw = (size.width - labelW) / steps
        rows.forEachIndexed { r, (pitch, name) ->
            val y = r * rowH
            drawText(tm, name, Offset(6f, y + (rowH - 14f * density) / 2f),
                TextStyle(MusicUi.ink, 11.sp), maxLines = 1, size = Size(labelW - 8f, rowH))
            for (s in 0 until steps) {
                val x = labelW + s * cw
                // Cells of every other beat are shaded so the beats read at a glance.
                val shade = (s / perBeat) % 2 == 1
                val q = s * step
                val hit = c.notes.firstOrNull { it.pitch == pitch && abs(it.start - q) < step / 2 }
                val col = when {
                    hit != null -> MusicUi.c(t.color).copy(alpha = 0.35f + 0.65f * hit.vel.coerceIn(0f, 1f))
                    shade -> MusicUi.laneB
                    else -> MusicUi.panel
                }
                drawRoundRect(col, Offset(x + 1.5f, y + 1.5f), Size(cw - 3f, rowH - 3f), CornerRadius(3f * density))
            }
            drawLine(MusicUi.line, Offset(0f, y + rowH), Offset(size.width, y + rowH), 1f)
        }
        // Bar lines across the cells.
        val perBar = (MusicNotes.qPerBar(p) / step).toInt().coerceAtLeast(1)
        for (s in 0..steps step perBar) {
            val x = labelW + s * cw
            drawLine(MusicUi.muted.copy(alpha = 0.5f), Offset(x, 0f), Offset(x, size.height), 1.5f)
        }
        // Playhead inside the pattern, while it is over the clip.
        val q = (st.playhead / p.barSec - c.startBar) * MusicNotes.qPerBar(p)
        val pat = MusicNotes.patternQ(p, c)
        if (q >= 0.0 && st.playhead.toDouble() <= c.endSecAt(p)) {
            val x = (labelW + (q % pat) / step * cw).toFloat()
            drawLine(MusicUi.head, Offset(x, 0f), Offset(x, size.height), 2f)
        }
    }
}
