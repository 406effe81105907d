package com.dorviren.jointo

/**
 * Mirrors puppet [g] on every frame: the scale of its start bone changes sign, so flipping twice
 * turns it back. One undo step.
 */
fun EditorState.flipPuppet(g: Int) {
    val grp = project.rig.puppets.getOrNull(g) ?: return
    val b = grp.start
    opUndo(tr("Kukla aynalandı")) {
        for (f in project.frames) {
            val s = -f.pose.scaleOf(b)
            if (s == 1f) f.pose.sx.remove(b) else f.pose.sx[b] = s
        }
    }
}
