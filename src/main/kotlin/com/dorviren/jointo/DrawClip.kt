/*
 * Draws the pill-shaped clips of a timeline track and small labels through Compose's DrawScope.
 * drawClip maps the clip's start and end through the caller's xAt to pixels, then paints the
 * gradient body, an optional selection outline, a tint dot or icon, a label and resize grips.
 * drawSmallText bypasses Compose text layout and draws on the native canvas with a paint that it
 * recolours before each call.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.gfx.Canvas
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// ----- drawing helpers -----

// Draws text on the native canvas; the baseline is shifted down so the text sits roughly centred on at.y.
fun DrawScope.drawSmallText(
    s: String,
    at: Offset,
    color: Color,
    sizeSp: Float = 10f,
    bold: Int = 800,
) {
    val nc = Canvas(drawContext.canvas.nativeCanvas)
    // The paint comes from SmallTextPaints and its colour is overwritten here, so every call sets
    // the colour before drawing.
    val paint = SmallTextPaints.get(sizeSp * density, bold)
    paint.color = colorInt(color)
    // The baseline offset is 0.36 of the pixel text size: 10sp at density 2 gives 20px, so the
    // baseline sits 7.2px below at.y.
    nc.drawText(s, at.x, at.y + sizeSp * density * 0.36f, paint)
}

// Packs a Compose colour into an ARGB int.
private fun colorInt(c: Color): Int {
    // Each channel is scaled to 0..255, rounded and masked before its shift, so alpha 0.5 gives
    // 128 in the top byte.
    return ((c.alpha * 255).roundToInt() and 0xFF shl 24) or ((c.red * 255).roundToInt() and 0xFF shl 16) or
        ((c.green * 255).roundToInt() and 0xFF shl 8) or ((c.blue * 255).roundToInt() and 0xFF)
}

/**
 * Wraps the native canvas in the gfx Canvas and passes it to block.
 */
private inline fun DrawScope.drawIntoCanvasCompat(block: (Canvas) -> Unit) {
    block(Canvas(drawContext.canvas.nativeCanvas))
}

internal fun DrawScope.drawClip(
    s: Float, e: Float,
    span: Float,
    color: Color,
    label: String,
    selected: Boolean,
    measurer: TextMeasurer,
    xAt: (Float) -> Float,
    icon: ImageBitmap? = null,
    tint: Color? = null,
    hoverX: Float? = null,
) {
    val dens = density
    val h = size.height
    val x0 = xAt(max(0f, s))
    // The start is clamped to 0 and the end to span, and the width never drops below 10dp: at
    // density 2, x1 is at least x0 + 20px.
    val x1 = max(x0 + 10f * dens, xAt(min(e, span)))
    val r = Rect(x0, 4f * dens, x1, h - 4f * dens)
    // A corner radius of half the height makes both ends fully round.
    val radius = (r.bottom - r.top) / 2
    val cr = CornerRadius(radius, radius)
    val colors = listOf(
        color.copy(alpha = if (selected) 0.95f else 0.7f),
        color.copy(alpha = if (selected) 0.75f else 0.5f),
    )
    drawRoundRect(brush = Brush.horizontalGradient(colors, r.left, r.right), topLeft = r.topLeft, size = r.size, cornerRadius = cr)
    if (selected) drawRoundRect(color = JointoPurple, topLeft = r.topLeft, size = r.size, cornerRadius = cr, style = Stroke(2f * dens))
    // The label starts 14dp in and moves a further 13dp when a tint dot or icon is drawn.
    var tx = r.left + 14f * dens
    if (tint != null) {
        drawCircle(color = tint, radius = 5f * dens, center = Offset(tx + 3f * dens, r.center.y))
        drawCircle(color = Color.White, radius = 5f * dens, center = Offset(tx + 3f * dens, r.center.y), style = Stroke(1.2f * dens))
        tx += 13f * dens
    } else if (icon != null) {
        drawImage(
            icon,
            dstOffset = IntOffset((tx - 3f * dens).roundToInt(), (r.center.y - 7f * dens).roundToInt()),
            dstSize = IntSize((14f * dens).roundToInt(), (14f * dens).roundToInt())
        )
        tx += 13f * dens
    }
    // Labels appear only on clips wider than 70dp, and the width limit is at least 1px even when
    // almost no room is left.
    if (r.right - r.left > 70f * dens) {
        val lay = measurer.measure(
            label,
            TextStyle(Color.White, 10.sp, FontWeight.ExtraBold),
            overflow = TextOverflow.Clip, maxLines = 1,
            constraints = androidx.compose.ui.unit.Constraints(maxWidth = max(1, (r.right - tx - 10f * dens).toInt())),
        )
        drawText(lay, topLeft = Offset(tx, r.center.y - lay.size.height / 2f))
    }
    // Resize grips at both ends; the edge under the pointer (1 = left, 2 = right) is highlighted.
    val hotEdge = if (hoverX != null) clipHit(hoverX, r.left, r.right, dens) else -1
    // Grips appear only on clips wider than 24dp; index 0 is the left grip and 1 the right,
    // matched against hotEdge through i + 1.
    if (r.right - r.left > 24f * dens) for ((i, ex) in listOf(r.left + 5f * dens, r.right - 5f * dens).withIndex()) {
            val hot = hotEdge == i + 1
            // The hot grip is at most 18dp tall and stays 4dp shorter than the bar; a grip that is
            // not hot is always 10dp tall.
            val gh = (if (hot) min(r.bottom - r.top - 4f * dens, 18f * dens) else 10f) * if (hot) 1f else dens
            val gw = (if (hot) 5f else 3f) * dens
            // The purple halo extends 1.5dp beyond the white grip on every side.
            if (hot) drawRoundRect(color = JointoPurple, topLeft = Offset(ex - gw / 2 - 1.5f * dens, r.center.y - gh / 2 - 1.5f * dens), size = Size(gw + 3f * dens, gh + 3f * dens), cornerRadius = CornerRadius(4f * dens, 4f * dens))
            drawRoundRect(color = Color.White.copy(alpha = if (selected || hot) 1f else 0.7f), topLeft = Offset(ex - gw / 2, r.center.y - gh / 2), size = Size(gw, gh), cornerRadius = CornerRadius(2.5f * dens, 2.5f * dens))
        }
}
