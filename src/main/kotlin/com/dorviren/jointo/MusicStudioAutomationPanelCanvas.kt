/*
 * Draws the automation editor for one target on a Compose canvas: bar grid, a dashed base-value
 * line, the lane's curve and points, an axis label box and the playhead. Every x position uses the
 * same mapping, left + bar * zoom - scrollX, so all of them move together on scroll and zoom.
 * automationPanelGesture gets the same left edge, so presses land on the points as they are drawn.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import kotlin.math.floor

@Composable internal fun BoxWithConstraintsScope.automationPanelCanvas(st: MusicEditorState, tg: MusicAuto.Target, master: Boolean, p: MusicProject, track: MTrack?, lane: MAutoLane?, tm: TextMeasurer) {
    val density = LocalDensity.current
    // Pixel x where plotting starts; everything to its left is the label box painted near the end.
    val left = 236 * density.density + 1f // eksen kutusu
    // Keyed on the track and target so the gesture restarts and never keeps an old target: a press
    // adds a point or drags the one under it, a right click deletes it.
    Canvas(Modifier.fillMaxSize().pointerInput(st.autoTrack, tg.key, automationPanelGesture(st, left, tg))) {
        // Read while drawing, so a dragged or deleted point redraws even when this call is skipped.
        st.rev
        // Linear map with max at the top and min at the bottom: min 0, max 1, h 100, v 0.25 gives
        // y 75.
        fun yOf(tg: MusicAuto.Target, h: Float, v: Float): Float = (tg.max - v) / (tg.max - tg.min) * h
        val w = size.width; val h = size.height
        // Izgara
        val z = st.zoom; val sx = st.scrollX
        // The first bar can sit left of the plot: zoom 40, scroll 100 puts bar 2 at left - 20,
        // which the x >= left check skips.
        val firstBar = floor(sx / z).toInt().coerceAtLeast(0)
        val lastBar = ((sx + w) / z).toInt() + 1
        for (b in firstBar..lastBar) { val x = left + b * z - sx; if (x >= left) drawLine(MusicUi.ink.copy(alpha = 0.12f), Offset(x, 0f), Offset(x, h), 1f) }
        // Baz değer çizgisi
        val base = if (master) MusicAuto.baseMaster(p, tg.key) else track?.let { MusicAuto.base(it, tg.key) } ?: 0f
        drawLine(MusicUi.muted.copy(alpha = .4f), Offset(left, yOf(tg, h, base)), Offset(w, yOf(tg, h, base)), 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f))
        // Eğri
        if (lane != null && lane.points.isNotEmpty()) {
            val path = Path(); var start = false
            var x = left
            // Samples the lane every 2 px and stops at the first position where valueAt returns
            // null.
            while (x <= w) {
                val beat = (x - left + sx) / z
                val v = lane.valueAt(beat.toDouble()) ?: break
                val y = yOf(tg, h, v); if (!start) { path.moveTo(x, y); start = true } else path.lineTo(x, y)
                x += 2f
            }
            drawPath(path, MusicUi.sel, style = Stroke(2.2f))
            // Points outside the visible range are not drawn.
            lane.points.forEach { pt -> val px = (left + pt.bar * z - sx).toFloat(); if (px in left..w) { drawCircle(Color.White, 6f, Offset(px, yOf(tg, h, pt.v))); drawCircle(MusicUi.sel, 6f, Offset(px, yOf(tg, h, pt.v)), style = Stroke(2f)) } }
        }
        // Eksen etiketi
        drawRect(Color.White, Offset.Zero, Size(left, h))
        drawText(tm, td(tg.label), Offset(12f, 8f), TextStyle(MusicUi.ink, 12.sp, fontWeight = FontWeight.ExtraBold), maxLines = 1)
        drawText(tm, td("Tıkla: nokta · sürükle: taşı · sağ tık: sil"), Offset(12f, 30f), TextStyle(MusicUi.muted, 10.sp), maxLines = 2, size = Size(left - 20f, 40f))
        // Playhead
        val px = (left + st.playhead / p.barSec * z - sx).toFloat()
        if (px in left..w) drawLine(MusicUi.head, Offset(px, 0f), Offset(px, h), 2f)
    }
}
