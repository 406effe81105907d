package com.dorviren.jointo

/** Sets bone [b]'s angle (degrees, relative to its parent) at the playhead. In key mode with
 *  Record on it is written as a key; otherwise it is the current frame's pose. */
fun EditorState.setBoneAngle(b: Int, deg: Float) {
    if (b !in project.rig.bones.indices) return
    if (project.keyMode && record) { putKeyValue(b, null, floatArrayOf(deg)); return }
    val now = System.currentTimeMillis()
    val k = "bone:$b"
    if (editKey != k || now - editAt > 900L) pushUndo()
    editKey = k; editAt = now
    frame.pose.angles[b] = deg
    touch()
}
