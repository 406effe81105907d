/*
 * Installs drag detection on a page tab, wiring its start, move, end and cancel callbacks to one
 * shared dragged-index and vertical-offset state.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PagesTabDragHandler(
    private val index: Int,
    private val dragState: MutableState<Int?>,
    private val dragYState: MutableFloatState,
    private val heights: SnapshotStateMap<Int, Float>,
    private val st: DocEditorState,
    private val ts: PdfToolsState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Start sets the state and each move adds to the offset. End and cancel both clear the
        // state, and end also uses the tab heights and this scope's size to compute the drop.
        detectDragGestures(
            onDragStart = PagesTabDragStart(index, dragState, dragYState),
            onDragEnd = PagesTabDragEnd(heights, index, this, st, ts, dragYState, dragState),
            onDragCancel = PagesTabDragCancel(dragState, dragYState),
            onDrag = PagesTabDragMove(dragYState)
        )
    }
}
