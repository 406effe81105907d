/*
 * Draws timeline shapes on a Compose canvas: drawAudio maps a clip's start and end times to x
 * through the given TlGeo, then paints a rounded box with a fill, an outline and, when an envelope
 * is present, a bar waveform clipped to the box. diamond draws a rhombus marker. Selection
 * switches colors and thickens the clip outline.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.math.max
import kotlin.math.min

fun DrawScope.drawAudio(
    s: Float,
    e: Float,
    total: Float,
    env: FloatArray?,
    loop: Boolean,
    c: Color,
    sel: Boolean,
    g: TlGeo,
) {
    val x = g::x
    val d = density
    val h = size.height
    val l = x(max(0f, s))
    // Keeps the box at least 10dp wide, so with s = e = 2 it still shows as a 10dp box.
    val r = max(l + 10f * d, x(min(e, total)))
    val rect = Rect(l, 3f * d, r, h - 3f * d)
    val corner = CornerRadius(8f * d)
    drawRoundRect(
        color = c.copy(alpha = if (sel) 0.26f else 0.16f),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = corner,
    )
    drawRoundRect(
        color = if (sel) JointoPurple else c.copy(alpha = 0.4f),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = corner,
        style = Stroke(if (sel) 2f * d else 1f * d),
    )
    if (env != null && env.isNotEmpty()) {
        // Envelope samples per second
        val envRate = 30f
        // Scales bars by the peak, but the 0.05 floor stops a near-silent envelope from being
        // stretched to full height.
        val maxV = max(env.max(), 0.05f)
        val clip = Path().apply { addRoundRect(RoundRect(rect, corner)) }
        clipPath(clip) {
            var px = rect.left + 1f * d
            while (px < rect.right - 1f * d) {
                // Measures from the unclamped start, so a clip starting before zero stays aligned;
                // the 0.01 floor avoids dividing by zero.
                val srcT = (px - x(s)) / max(g.pps, 0.01f)
                var idx = (srcT * envRate).toInt()
                // Double modulo wraps negative indices too: idx = -1 with 30 samples gives 29.
                if (loop) idx = ((idx % env.size) + env.size) % env.size
                // Outside loop mode, out-of-range samples draw at the 1.5dp minimum bar height.
                val v = if (idx in env.indices) env[idx] / maxV else 0f
                val amp = max(1.5f * d, v * ((rect.height / 2f) - 4f * d))
                drawRoundRect(
                    color = c.copy(alpha = 0.85f),
                    topLeft = Offset(px, rect.center.y - amp),
                    size = Size(2f * d, amp * 2f),
                    cornerRadius = CornerRadius(1f * d),
                )
                // Bars are 2dp wide with a 3dp step, leaving 1dp gaps.
                px += 3f * d
            }
        }
    }
}

fun DrawScope.diamond(c: Offset, r: Float, color: Color, sel: Boolean) {
    val p = Path().apply {
        moveTo(c.x, c.y - r); lineTo(c.x + r, c.y); lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
    }
    drawPath(p, if (sel) JointoPink else color)
    drawPath(p, Color.White, style = Stroke(1.5f * density))
}
