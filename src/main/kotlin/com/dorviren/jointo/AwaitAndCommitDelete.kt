package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Waits out the undo window, then clears the pending delete and commits it.
suspend fun awaitAndCommitDelete(commit: (PendingDelete) -> Unit, d: PendingDelete, pending: MutableState<PendingDelete?>) {
    // Undo window of 8000 ms; cancelling during the wait skips the commit.
    delay(8000)
    pending.value = null
    commit(d)
}
