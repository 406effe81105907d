/*
 * Draws one motion path as a block on a timeline row. The caller supplies start and end times s
 * and e, plus xAt to turn a time into a pixel x. The function derives a rounded rectangle from
 * these and lays out every other element relative to it. Narrower blocks drop the ticks, icon,
 * label and handles in turn. The hover x picks which trim handle is drawn enlarged.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Draws one timeline block: its body, segment ticks, the path icon, the label and the edge handles.
internal fun DrawScope.drawPathBlock(
    m: MotionPath, s: Float, e: Float, color: Color, name: String, dur: String,
    selected: Boolean, measurer: TextMeasurer, xAt: (Float) -> Float, hoverX: Float? = null
) {
    val dens = density
    val h = size.height
    // Negative start times are clamped to 0 before mapping, so a block that begins early is drawn
    // from the timeline origin.
    val x0 = xAt(maxOf(0f, s))
    // The block is forced to at least 14 dp wide, so a zero-length or inverted range still shows
    // up.
    val x1 = maxOf(x0 + 14f * dens, xAt(e))
    val r = Rect(x0, 4f * dens, x1, h - 4f * dens)
    // A radius of half the height gives the block fully rounded, pill-shaped ends.
    val cr = CornerRadius((r.bottom - r.top) / 2f)

    // Colored gradient body (selected blocks are more opaque)
    drawRoundRect(
        brush = Brush.horizontalGradient(
            listOf(color.copy(alpha = if (selected) 0.95f else 0.75f),
                JointoPurple.copy(alpha = if (selected) 0.85f else 0.6f)),
            r.left, r.right),
        topLeft = r.topLeft, size = r.size, cornerRadius = cr)
    if (selected) {
        drawRoundRect(color = JointoPink, topLeft = r.topLeft, size = r.size,
            cornerRadius = cr, style = Stroke(width = 2f * dens))
    }

    // Segment ticks (clip boundaries)
    val segs = m.len - if (m.app) 1 else 0
    // segs is m.len, minus one when m.app is set; coerceAtLeast(1) keeps a count of zero or less
    // from dividing by zero. For example, a 100 px block with segs 4 gives segW 25.
    val segW = (r.right - r.left) / segs.coerceAtLeast(1)
    // The loop starts at 1, so no tick falls on either edge: with segW 25, ticks sit 25, 50 and 75
    // px in. All ticks are skipped when segments are 5 dp or narrower.
    if (segW > 5f * dens) for (i in 1 until segs) {
        val tx = r.left + segW * i
        drawLine(Color.White.copy(alpha = 0.22f),
            Offset(tx, r.bottom - 5f * dens), Offset(tx, r.bottom - 2f * dens),
            strokeWidth = 1f * dens)
    }

    // Path icon (a swept trajectory curve) + name label
    val pad = 12f * dens
    var textX = r.left + pad
    // The icon is drawn only when the block is wider than 34 dp, and it pushes the label 19 dp to
    // the right.
    if (r.right - r.left > 34f * dens) {
        val cy = r.center.y
        val q = Path().apply {
            moveTo(textX, cy + 4f * dens)
            cubicTo(textX + 4f * dens, cy - 8f * dens, textX + 8f * dens, cy + 8f * dens,
                textX + 13f * dens, cy - 4f * dens)
        }
        drawPath(q, color = Color.White,
            style = Stroke(width = 1.8f * dens, cap = StrokeCap.Round))
        drawCircle(Color.White, 2.2f * dens, Offset(textX, cy + 4f * dens))
        drawCircle(Color.White, 2.6f * dens, Offset(textX + 13f * dens, cy - 4f * dens),
            style = Stroke(width = 1.4f * dens))
        textX += 19f * dens
    }
    // The label is clipped to one line, fitting between textX and the right padding.
    if (r.right - r.left > 60f * dens) {
        val lay = measurer.measure(
            text = "$name · $dur",
            style = TextStyle(color = Color.White, fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold),
            overflow = TextOverflow.Clip, maxLines = 1,
            constraints = androidx.compose.ui.unit.Constraints(maxWidth =
                ((r.right - textX) - pad).toInt().coerceAtLeast(1)))
        drawText(lay, topLeft = Offset(textX, r.center.y - lay.size.height / 2f))
    }

    // Edge trim handles; the one under the pointer is enlarged and highlighted
    val hot = if (hoverX != null) clipHit(hoverX, r.left, r.right, dens) else -1
    if (r.right - r.left > 24f * dens) for ((i, hx) in listOf(
        r.left + 5f * dens, r.right - 5f * dens).withIndex()) {
        // i + 1 makes the left handle match a hit of 1 and the right handle a hit of 2.
        val act = hot == i + 1
        // An active handle grows toward 18 dp but is capped at the block height minus 4 dp.
        val hh = if (act) minOf(r.bottom - r.top - 4f * dens, 18f * dens) else 10f * dens
        val hw = if (act) 5f * dens else 3f * dens
        // The pink backing extends 1.5 dp beyond the handle on every side, framing it.
        if (act) drawRoundRect(JointoPink,
            topLeft = Offset(hx - hw / 2f - 1.5f * dens, r.center.y - hh / 2f - 1.5f * dens),
            size = Size(hw + 3f * dens, hh + 3f * dens),
            cornerRadius = CornerRadius(4f * dens))
        drawRoundRect(Color.White.copy(alpha = if (selected || act) 1f else 0.75f),
            topLeft = Offset(hx - hw / 2f, r.center.y - hh / 2f),
            size = Size(hw, hh), cornerRadius = CornerRadius(2.5f * dens))
    }
}
