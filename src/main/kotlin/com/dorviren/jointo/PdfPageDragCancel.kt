/*
 * Ends a drag without moving anything by clearing the dragged index.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

// Отмена перетаскивания
internal class PdfPageDragCancel(private val dragState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        dragState.value = null
    }
}
