package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The page tile nearest to the finger while a tile is dragged, or null when no drag runs or no
 * tile has been positioned yet. The result is clamped to the last page, because [bounds] is never
 * pruned and can still hold indices of pages that were removed.
 */
internal fun dropIndex(
    bounds: SnapshotStateMap<Int, Rect>,
    dragState: MutableState<Int?>,
    dragPosState: MutableState<Offset>,
    st: DocEditorState,
): Int? {
    if (dragState.value == null) return null
    val hit = bounds.entries.minByOrNull { (it.value.center - dragPosState.value).getDistance() }?.key ?: return null
    return minOf(hit, st.doc.pages.size - 1)
}
