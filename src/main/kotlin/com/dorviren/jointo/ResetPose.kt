package com.dorviren.jointo

/**
 * Puts puppet [g] back in its rest pose on the current frame: its bones' angles, offsets, scales,
 * pins and stretches are dropped; the other puppets keep theirs. One undo step.
 */
fun EditorState.resetPose(g: Int) {
    val grp = project.rig.puppets.getOrNull(g) ?: return
    val ps = frame.pose
    opUndo(tr("Poz sıfırlandı")) {
        for (b in grp.start until grp.start + grp.count) {
            ps.angles.remove(b); ps.offsets.remove(b); ps.sx.remove(b)
            ps.sz.remove(b); ps.pins.remove(b); ps.st.remove(b)
        }
        // The offset of root bone 0 is kept in dx/dy.
        if (grp.contains(0)) { ps.dx = 0f; ps.dy = 0f }
    }
}
