/*
 * Records each page tab's measured height in pixels, keyed by index, after layout; the drag end
 * reads it to size one slot.
 */
package com.dorviren.jointo

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates

internal class PagesTabHeightListener(
    private val heights: SnapshotStateMap<Int, Float>,
    private val index: Int
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        heights[index] = coords.size.height.toFloat()
    }
}
