package com.dorviren.jointo

/** Replaces the timeline's frame selection with the valid frames of [sel]; the first of them
 *  becomes the range anchor. */
fun EditorState.setFrameSel(sel: Set<Int>) {
    frameSel = sel.filter { it in project.frames.indices }.toSet()
    frameSel.minOrNull()?.let { frameAnchor = it }
    bump()
}
