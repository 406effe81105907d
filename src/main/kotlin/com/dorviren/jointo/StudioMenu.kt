package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-singleton holding the current [StudioActions] for the menu bar as
 * observable state.
 */
/**
 * [once] is a time-debounce keyed by action id: a second fire within 200 ms of
 * the first is swallowed (the first already ran).
 */
object StudioMenu {
    var actions by mutableStateOf<StudioActions?>(null)

    private val last = HashMap<String, Long>()
    fun once(id: String, f: () -> Unit) {
        val now = System.currentTimeMillis()
        // An unseen id counts as time 0, so its first fire runs; a repeat 150 ms later is dropped.
        if (now - (last[id] ?: 0L) < 200L) return
        last[id] = now
        f()
    }
}
