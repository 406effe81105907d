/*
 * Draws a 0..1 value as an inset track with a fill and a thumb, and turns double taps, presses and
 * horizontal drags into calls of the change callback. Drawing and the drag handler share one
 * 8-pixel inset at each end, so the thumb lands under the finger.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Horizontal DJ slider for a 0..1 [value]. A press snaps the value under the pointer
 * ([DjScreenHSliderPress]), dragging follows it, a double tap sets [reset] when given. With
 * [center] the fill grows from the middle (pitch, filter, crossfader).
 */
@Composable
internal fun DjHSlider(
    value: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = DjUi.accent,
    center: Boolean = false,
    reset: Float? = null,
) {
    // The pointerInput blocks are not restarted on recomposition, so they call through this state
    // to reach the latest onChange rather than the first one captured.
    val change by rememberUpdatedState(onChange)
    Canvas(
        modifier.fillMaxWidth().height(22.dp)
            .pointerInput(reset) {
                // Keyed on reset, so the double-tap handler is rebuilt when reset switches between
                // null and a value.
                detectTapGestures(
                    onDoubleTap = if (reset != null) { _ -> change(reset) } else null,
                    onPress = DjScreenHSliderPress({ change(it) }, this),
                )
            }
            .pointerInput(Unit) {
                // e.g. width 216 and x 108 give (108 - 8) / 200 = 0.5. Positions outside the track
                // clamp to 0 or 1.
                detectHorizontalDragGestures { c, _ ->
                    change(((c.position.x - 8f) / (size.width - 16f)).coerceIn(0f, 1f))
                }
            },
    ) {
        val w = size.width - 16f
        val y = size.height / 2f
        drawRoundRect(DjUi.line, Offset(8f, y - 2f), Size(w, 4f), CornerRadius(2f))
        val x = 8f + w * value.coerceIn(0f, 1f)
        // With center the fill spans from the middle to the thumb on either side, e.g. w 200 and
        // value 0.25 give x 58, from 108, a 50-wide fill starting at 58.
        val from = if (center) 8f + w / 2f else 8f
        drawRect(color, Offset(minOf(from, x), y - 2f), Size(kotlin.math.abs(x - from), 4f))
        drawRoundRect(DjUi.ink, Offset(x - 4f, y - 8f), Size(8f, 16f), CornerRadius(3f))
    }
}
