/*
 * Cancels a page tab drag by clearing the dragged index and resetting the vertical offset, so no
 * tab stays drawn displaced.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class PagesTabDragCancel(
    private val dragState: MutableState<Int?>,
    private val dragYState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        dragState.value = null
        dragYState.floatValue = 0f
    }
}
