/*
 * Finishes a drag by finding the drop position from the tile bounds and the pointer position, then
 * moving the page there.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Завершить перетаскивание: переставить страницу на позицию под пальцем, если такая позиция найдена
internal class PdfPageDragEnd(
    private val st: DocEditorState, private val ts: PdfToolsState,
    private val index: Int,
    private val bounds: SnapshotStateMap<Int, Rect>,
    private val dragState: MutableState<Int?>,
    private val dragPosState: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        val to = dropIndex(bounds, dragState, dragPosState, st)
        // Clearing the dragged index before the drop ends the lifted look that PdfPageDragLayer
        // draws for this tile.
        dragState.value = null
        // If no position was found, the page stays where it was.
        if (to != null) PdfPageActions.drop(st, ts, index, to)
    }
}
