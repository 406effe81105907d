/*
 * Accumulates only the vertical drag distance for a page tab and ignores horizontal movement.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState

internal class PagesTabDragMove(
    private val dragYState: MutableFloatState
) : (androidx.compose.ui.input.pointer.PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, dragAmount: androidx.compose.ui.geometry.Offset) {
        // Consuming the change keeps other pointer handlers from reacting to the same movement.
        change.consume()
        dragYState.floatValue = dragYState.floatValue + dragAmount.y
    }
}
