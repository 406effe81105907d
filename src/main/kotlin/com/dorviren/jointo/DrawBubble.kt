package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate

/**
 * Draws a small preview of [shape]'s body centred in the draw area: white fill with the bubble
 * outline colour, dashed for a whisper. [Bubble.NONE] has no body, so it shows a dashed frame.
 */
fun DrawScope.drawBubble(shape: Bubble) {
    val w = size.width * 0.86f
    val h = size.height * 0.80f
    val ink = Color(Bubbles.STROKE_COLOR)
    val dash = PathEffect.dashPathEffect(floatArrayOf(4f, 3f))
    if (shape == Bubble.NONE) {
        drawRect(
            ink.copy(alpha = 0.5f),
            topLeft = androidx.compose.ui.geometry.Offset((size.width - w) / 2f, (size.height - h) / 2f),
            size = androidx.compose.ui.geometry.Size(w, h),
            style = Stroke(1.5f, pathEffect = dash),
        )
        return
    }
    val corner = if (shape == Bubble.BOX) 0.12f else 0.75f
    val body = Bubbles.bodyPath(shape, w, h, corner).sk.asComposePath()
    // The body path is centred on the origin.
    translate(size.width / 2f, size.height / 2f) {
        drawPath(body, Color.White)
        drawPath(body, ink, style = Stroke(1.5f, pathEffect = if (shape == Bubble.WHISPER) dash else null))
    }
}
