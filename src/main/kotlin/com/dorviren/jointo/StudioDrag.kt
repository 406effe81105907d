package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * Manual drag-and-drop: [start] begins a drag, [move] follows the cursor and
 * sets [over] to the registered target under it, and [drop] completes it.
 * Targets register their layout coordinates in [targets].
 */
object StudioDrag {
    var payload: String? by mutableStateOf(null); private set
    var title: String by mutableStateOf(""); private set
    var pos: Offset by mutableStateOf(Offset.Zero)
    var over: String? by mutableStateOf(null); private set
    /**
     * LinkedHashMap keeps insertion order, which hit() relies on. Re-putting an existing id keeps
     * its original position.
     */
    val targets = LinkedHashMap<String, DropTarget>()

    fun start(p: String, t: String, at: Offset) {
        payload = p; title = t; pos = at; updateOver()
    }

    fun move(at: Offset) {
        pos = at; updateOver()
    }

    fun cancel() {
        payload = null; over = null
    }

    /** Last registered target containing window position [pos]: its id and local coords. */
    private fun hit(): Pair<String, Offset>? {
        // Scanning in reverse lets the most recently registered target win where targets overlap.
        for ((id, t) in targets.entries.reversed()) {
            val c = t.coords ?: continue
            if (!c.isAttached) continue
            val local = c.windowToLocal(pos)
            // Edges are inclusive, so a point on a shared border goes to the later target.
            if (local.x in 0f..c.size.width.toFloat() && local.y in 0f..c.size.height.toFloat()) {
                return id to local
            }
        }
        return null
    }

    private fun updateOver() {
        over = hit()?.first
    }

    /** Completes the drop at the current position. Returns whether a target took it. */
    fun drop(): Boolean {
        val p = payload ?: return false
        val h = hit()
        // Drag state is cleared before onDrop runs, so the handler sees no drag in progress.
        payload = null
        over = null
        // Returns false if nothing is under the cursor or the target has no onDrop.
        return h?.let { (id, local) -> targets[id]?.onDrop?.invoke(p, local) } ?: false
    }
}
