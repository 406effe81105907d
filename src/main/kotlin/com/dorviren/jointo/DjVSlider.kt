package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Vertical DJ fader for a 0..1 [value] (1 at the top). A press snaps the value under the pointer
 * ([vSliderPress]), dragging follows it; [level] draws the deck's meter beside the track.
 */
@Composable
internal fun DjVSlider(
    value: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = DjUi.accent,
    level: Float = 0f,
) {
    val change by rememberUpdatedState(onChange)
    Canvas(
        modifier
            .pointerInput(Unit) {
                val input = this
                detectTapGestures(onPress = { o -> vSliderPress(o, input) { change(it) } })
            }
            .pointerInput(Unit) {
                detectVerticalDragGestures { c, _ ->
                    change((1f - (c.position.y - 8f) / (size.height - 16f)).coerceIn(0f, 1f))
                }
            },
    ) {
        val h = size.height - 16f
        val x = size.width / 2f
        drawRoundRect(DjUi.line, Offset(x - 2f, 8f), Size(4f, h), CornerRadius(2f))
        // The meter: green up to 0.7, warning colour above, red at full scale.
        val lv = level.coerceIn(0f, 1f)
        if (lv > 0f) drawRect(
            if (lv >= 0.99f) DjUi.rec else if (lv > 0.7f) DjUi.warn else DjUi.ok,
            Offset(x + 6f, 8f + h * (1f - lv)), Size(3f, h * lv),
        )
        val y = 8f + h * (1f - value.coerceIn(0f, 1f))
        drawRect(color, Offset(x - 2f, y), Size(4f, 8f + h - y))
        drawRoundRect(DjUi.ink, Offset(x - 10f, y - 4f), Size(20f, 8f), CornerRadius(3f))
    }
}
