package com.dorviren.jointo

/**
 * Handles a studio card dropped on the timeline at time [t] over [lane] (null below the lanes):
 * the playhead moves to [t] and the card starts there. Payloads are `fx:<FxKind name>`,
 * `light:spot` / `light:point` and `motion:<Motion name>`; a motion dropped on a puppet lane is
 * applied to that puppet. Returns false for a payload it does not know.
 */
fun dropOnTimeline(state: EditorState, id: String, lane: Lane?, t: Float): Boolean {
    val kind = id.substringBefore(':')
    val arg = id.substringAfter(':', "")
    val p = state.project
    fun seek() {
        state.seek(p.frameAt(t + 1e-4f))
        // In key mode time is continuous, so the card starts exactly where it was dropped.
        if (p.keyMode) state.time = t.coerceIn(0f, p.duration)
    }
    return when (kind) {
        "fx" -> {
            val k = FxKind.entries.firstOrNull { it.name == arg } ?: return false
            seek(); state.addEffect(k); true
        }
        "light" -> {
            if (arg != "spot" && arg != "point") return false
            seek(); state.addLight(arg == "spot"); true
        }
        "motion" -> {
            val m = Motion.entries.firstOrNull { it.name == arg } ?: return false
            (lane?.kind as? LaneKind.Puppet)?.g?.takeIf { it >= 0 }?.let { state.setMotionPuppet(it) }
            seek(); state.applyMotion(m, replace = false); true
        }
        else -> false
    }
}
