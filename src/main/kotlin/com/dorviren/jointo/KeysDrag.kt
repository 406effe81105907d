package com.dorviren.jointo

import kotlin.math.abs

/** Continuous drag of existing keys along the time axis (anchored-cumulative — snapshot `t0` from
 *  captured keys, apply always off that snapshot): each [dragBy] applies the cumulative,
 *  snapped-and-clamped delta to the SAME captured objects, re-sorts the touched tracks, rebakes,
 *  and reports only when the applied delta actually changed. A landing on another key rejects the
 *  whole pass (returns false). Single undo step: the snapshot is pushed on the first applied move;
 *  a no-op drag drops it again in [commit]. */
class KeysDrag(private val state: EditorState, sel: List<Pair<Track, Key>>) {
    /** Captured keys, deduped by key identity. */
    private val keys = sel.distinctBy { System.identityHashCode(it.second) }
    /**
     * Start times are snapshotted once, so each drag applies the whole delta from here and nothing
     * compounds.
     */
    private val t0 = keys.map { it.second.t }
    private var pushed = false
    /** Delta actually applied last move (snapped + clamped). 0 until the first real move. */
    var applied = 0f; private set

    /** Apply cumulative [dt] from the drag start. Returns whether anything changed — false on the
     *  anti-teleport reject (an endpoint landing on ANOTHER key) and on same-delta repeats. */
    fun dragBy(dt: Float): Boolean {
        val p = state.project
        val fps = p.fps.toFloat()
        val end = if (p.keyMode) p.duration else p.totalSeconds
        val d = (Math.round(dt * fps) / fps)                       // snap to whole frames
            .coerceIn(-(t0.minOrNull() ?: 0f), end - (t0.maxOrNull() ?: 0f))
        if (abs(d - applied) < 1e-5f) return false                 // same snapped frame as before
        val moving = HashSet(keys.map { it.second })
        val eps = 0.5f / fps                                       // half a frame
        keys.forEachIndexed { i, kp ->
            val nt = t0[i] + d
            // Rejection happens before the undo push or any mutation, so a rejected pass leaves
            // keys untouched.
            if (kp.first.keys.any { it !in moving && abs(it.t - nt) < eps }) return false  // would land on a resting key → reject
        }
        // Push undo only once, before the first real change.
        if (!pushed) { state.pushUndo(); pushed = true }
        // Re-round the absolute time so float drift from t0 plus d stays on a frame.
        keys.forEachIndexed { i, kp -> kp.second.t = Math.round((t0[i] + d) * fps) / fps }
        // sort after the whole group moved
        keys.map { it.first }.distinct().forEach { it.sort() }
        applied = d
        state.rebake()
        return true
    }

    /** True when anything actually moved; drops the undo step for a net-zero drag. */
    fun commit(): Boolean {
        // A drag that returned to its start removes the undo step it pushed.
        if (pushed && abs(applied) < 1e-5f) state.dropUndoStep()
        return abs(applied) >= 1e-5f
    }
}
