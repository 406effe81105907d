package com.dorviren.jointo

/** Moves the motion puppet ([EditorState.motionPuppet]) by ([dx], [dy]) px at the playhead. In
 *  key mode with Record on a root key is written (also for a zero move: it holds the current
 *  place); otherwise the current frame's root offset changes. */
fun EditorState.nudgePuppet(dx: Float, dy: Float) {
    val grp = project.rig.puppets.getOrNull(motionPuppet) ?: return
    val root = grp.root
    val o = frame.pose.offsetOf(root)
    val x = o[0] + dx; val y = o[1] + dy
    if (project.keyMode && record) { putKeyValue(Track.rootTrack(root), null, floatArrayOf(x, y)); return }
    val now = System.currentTimeMillis()
    val k = "puppet:move:${grp.id}"
    if (editKey != k || now - editAt > 900L) pushUndo()
    editKey = k; editAt = now
    frame.pose.setOffset(root, x, y)
    touch()
}
