/*
 * Begins a page tab drag by marking this index as dragged and starting its vertical offset at
 * zero. The touch position is not used.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class PagesTabDragStart(
    private val index: Int,
    private val dragState: MutableState<Int?>,
    private val dragYState: MutableFloatState
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        dragState.value = index
        dragYState.floatValue = 0f
    }
}
