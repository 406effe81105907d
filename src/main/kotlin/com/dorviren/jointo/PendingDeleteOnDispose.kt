package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// On dispose, runs any still-pending delete on a background thread.
internal class PendingDeleteOnDispose(private val pendingNow: State<PendingDelete?>) : DisposableEffectResult {
    override fun dispose() {
        // Dispose cannot suspend, so the delete runs on its own thread; null starts nothing.
        pendingNow.value?.let { Thread(DeleteRunnable(it), "jointo-delete").start() }
    }
}
