/*
 * Moves the dragged tile with the pointer by adding each drag step to both shared offsets.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

// Перемещение позиции (плитка следует за пальцем)
internal class PdfPageDragMove(
    private val dragOffState: MutableState<Offset>,
    private val dragPosState: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(ch: PointerInputChange, l: Offset) {
        // Consuming the change marks this step as handled for other pointer handlers.
        ch.consume()
        dragOffState.value = dragOffState.value + l
        // For example, steps (5, 2) and then (3, -1) from (0, 0) give (8, 1).
        dragPosState.value = dragPosState.value + l
    }
}
