/*
 * Draws the timeline ruler. Frame ticks appear only when one frame spans at least 5 px, and second
 * ticks with labels are spaced by secStep. After these come a baseline, an optional loop band that
 * dims everything outside it, and the red playhead with its head marker. Every horizontal position
 * is computed through the TlGeo read from geoS. The layers are painted in this order, so the loop
 * shading and the playhead sit over the ticks.
 */
package com.dorviren.jointo

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

// Zaman cetveli: yakında saniye + kare, uzakta yalnız saniye
internal fun DrawScope.drawRulerCanvas(
    tick: Int, fi: Int, geoS: State<TlGeo>, project: Project, span: Float,
    cs: ColorScheme, measurer: TextMeasurer, state: EditorState, drag: FrameDragUi
) {
    tick; fi // çizim bu değerlere bağlı kalsın diye okunur
    val h = size.height; val d = density
    val geo = geoS.value
    // Clamping fps to at least 1 keeps framePx and f / fps from dividing by zero.
    val fps = maxOf(project.fps, 1).toFloat()
    val framePx = geo.pps / fps
    val step = secStep(geo.pps)
    // kare çizgileri (yalnız belirli mesafeden itibaren)
    if (framePx >= 5f) {
        // Only this threshold is scaled by density; the 5f and 14f checks compare raw pixels.
        val majorLabels = framePx >= 24f * d // ~her 5 karede sıra nosu
        var f = 0
        // The 0.0001f tolerance keeps a tick that lands exactly on span from being lost to float
        // rounding.
        while (f / fps <= span + 0.0001f) {
            val px = geo.x(f / fps)
            val m = framePx >= 14f
            drawLine(cs.outline, Offset(px, h - (if (m) 6f else 4f) * d), Offset(px, h), 1f * d)
            // saniye çentiğine denk gelmeyen her 5. karede kare numarası
            if (majorLabels && (f + 1) % 5 == 0 && (f + 1) / fps <= span + 0.0001f) {
                // q is this frame's position counted in second steps; an integer q means the frame
                // tick coincides with a second tick. For example, with fps 4 and step 1, f = 4
                // gives q = 1, so the label is skipped.
                val q = f / fps / step
                if (abs(q - Math.round(q)) > 0.001f) {
                    drawSmallText("${f + 1}", Offset(px + framePx / 2f, h - 9f * d), Color(0xFFB3ADC7), 8f, 700)
                }
            }
            f++
        }
    }
    // saniye çentikleri ve etiketleri
    val style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8C86A3), fontFeatureSettings = "tnum")
    var t = 0f
    while (t <= span + 0.0001f) {
        val x = geo.x(t)
        drawLine(Color(0xFFCFC8E6), Offset(x, h * 0.55f), Offset(x, h), 1.2f * d)
        // A step below 0.5 gives two decimals, a step from 0.5 up to 1 gives one decimal, and a
        // larger step gives whole rounded seconds.
        val label = if (step < 1f) trf("%.2f sn", t).let { if (step >= 0.5f) trf("%.1f sn", t) else it }
                    else trf("%d sn", t.roundToInt())
        val lay = measurer.measure(label, style)
        // sağa sığmayan etiket çentiğin soluna yazılır
        val lx = if (x + 4f * d + lay.size.width > size.width) x - 4f * d - lay.size.width else x + 4f * d
        drawText(lay, topLeft = Offset(lx, h * 0.32f - lay.size.height / 2f))
        t += step
    }
    // alt taban çizgisi
    drawLine(cs.outline, Offset(0f, h - 0.5f), Offset(size.width, h - 0.5f), 1f)
    // AB döngü bandı
    if (state.loopActive) {
        val (lo, hi) = state.playBounds()
        // The right edge uses hi + 1 so that hi lies inside the band rather than on its boundary.
        val x0 = geo.x(project.timeOf(lo)); val x1 = geo.x(project.timeOf(hi + 1))
        drawRect(JointoPurple.copy(alpha = 0.16f), Offset(x0, 0f), Size(x1 - x0, h))
        // coerceAtLeast keeps the dimming width non-negative when a band edge falls outside the
        // canvas.
        drawRect(cs.surface.copy(alpha = 0.55f), Offset(0f, 0f), Size(x0.coerceAtLeast(0f), h))
        drawRect(cs.surface.copy(alpha = 0.55f), Offset(x1, 0f), Size((size.width - x1).coerceAtLeast(0f), h))
        drawLine(JointoPurple, Offset(x0, 0f), Offset(x0, h), 2f * d)
        drawLine(JointoPurple, Offset(x1, 0f), Offset(x1, h), 2f * d)
    }
    // oynatma imleci ve başlığı
    val tx = geo.x(state.time)
    drawLine(Danger, Offset(tx, 6f * d), Offset(tx, h), 2f * d)
    // The head widens by 1 dp while scrubbing.
    val hd = (if (drag.scrubbing) 7f else 6f) * d
    run {
        val lp = Path()
        lp.addRoundRect(RoundRect(
            Rect(tx - hd, 2f * d, tx + hd, 13f * d),
            CornerRadius(3f * d)))
        // A triangle under the rounded box points down to the line, with its tip at 17 dp.
        lp.moveTo(tx - hd, 11f * d); lp.lineTo(tx, 17f * d); lp.lineTo(tx + hd, 11f * d); lp.close()
        drawPath(lp, Danger)
    }
}
