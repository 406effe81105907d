package com.dorviren.jointo

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Press anywhere on the vertical slider → snap the value there (8 px inset at each end). */
internal suspend fun PressGestureScope.vSliderPress(
    offset: Offset, pointerInput: PointerInputScope, onChange: (Float) -> Unit
) {
    val h = pointerInput.size.height - 16f
    // With height 216, h is 200: y 8 gives 1, y 108 gives 0.5, y 208 gives 0.
    onChange((1f - (offset.y - 8f) / h).coerceIn(0f, 1f))
}
