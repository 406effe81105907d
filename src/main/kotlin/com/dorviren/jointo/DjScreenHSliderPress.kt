/*
 * Turns a press position into a 0–1 slider fraction and hands it to onChange.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class DjScreenHSliderPress(
    private val onChange: (Float) -> Unit,
    private val pointerInput: PointerInputScope,
) : suspend (PressGestureScope, Offset) -> Unit {
    /**
     * Example: with a width of 216, a press at x 58 gives (58 - 8) / 200 = 0.25; a press at x 2
     * gives a negative value that coerceIn clamps to 0.
     */
    override suspend fun invoke(press: PressGestureScope, offset: Offset) {
        // Track is inset by 8px on each side
        onChange(((offset.x - 8f) / (pointerInput.size.width - 16f)).coerceIn(0f, 1f))
    }
}
