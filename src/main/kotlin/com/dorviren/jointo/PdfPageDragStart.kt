package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Начало перетаскивания: плашка берётся в руку, позиция пальца — в координатах сетки
internal class PdfPageDragStart(
    private val index: Int,
    private val bounds: SnapshotStateMap<Int, Rect>,
    private val dragState: MutableState<Int?>,
    private val dragOffState: MutableState<Offset>,
    private val dragPosState: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(o: Offset) {
        dragState.value = index
        dragOffState.value = Offset.Zero
        // The touch point is local to the tile; adding the tile's corner puts it in the same
        // coordinates as the recorded bounds, which dropIndex compares against.
        dragPosState.value = (bounds[index]?.topLeft ?: Offset.Zero) + o
    }
}
