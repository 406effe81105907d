package com.dorviren.jointo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

// Clears the preview queue whenever the first visible item moves into another block of 8.
internal suspend fun LazyListState.observeFirstVisibleItem() {
    // Integer division maps indexes 0–7 to 0 and 8–15 to 1. snapshotFlow emits only on change, so
    // scrolling within a block clears nothing.
    snapshotFlow { firstVisibleItemIndex / 8 }
        .collect(ClearPreviewQueueCollector)
}
