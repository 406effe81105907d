/*
 * Records each grid cell's bounds relative to the root into a shared snapshot map, keyed by the
 * cell index, whenever its layout is placed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class GridBoundsListener(
    private val bounds: SnapshotStateMap<Int, androidx.compose.ui.geometry.Rect>,
    private val index: Int
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        bounds[index] = coords.boundsInRoot()
    }
}
