/*
 * Wires one page tile's drag gesture to handlers that share three states. The dragged index is the
 * tile's index during a drag and null otherwise. One offset moves the tile on screen, and the
 * pointer position is used to find the drop target. Compose calls start first, then move for each
 * step, then either end or cancel. End and cancel both reset the dragged index, so only one tile
 * stays marked as dragged.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Обработка жеста перетаскивания плашки страницы
internal class PdfPageDragGesture(
    private val index: Int,
    private val bounds: SnapshotStateMap<Int, Rect>,
    private val dragState: MutableState<Int?>,
    private val dragOffState: MutableState<Offset>,
    private val dragPosState: MutableState<Offset>,
    private val st: DocEditorState,
    private val ts: PdfToolsState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = PdfPageDragStart(index, bounds, dragState, dragOffState, dragPosState),
            onDragEnd = PdfPageDragEnd(st, ts, index, bounds, dragState, dragPosState),
            onDragCancel = PdfPageDragCancel(dragState),
            onDrag = PdfPageDragMove(dragOffState, dragPosState),
        )
    }
}
