/*
 * Starts a grid cell drag by marking its index as dragged, clearing the accumulated drag offset
 * and setting the start position in root coordinates.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class GridDragStart(
    private val index: Int,
    private val bounds: SnapshotStateMap<Int, androidx.compose.ui.geometry.Rect>,
    private val dragState: MutableState<Int?>,
    private val dragOffState: MutableState<androidx.compose.ui.geometry.Offset>,
    private val dragPosState: MutableState<androidx.compose.ui.geometry.Offset>
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        dragState.value = index
        dragOffState.value = androidx.compose.ui.geometry.Offset.Zero
        val r = bounds[index]
        // The touch offset is local to the cell, so adding the recorded top-left gives a root
        // position; with no bounds recorded, the local offset is used as is.
        val start = (r?.topLeft ?: androidx.compose.ui.geometry.Offset.Zero) + offset
        dragPosState.value = start
    }
}
