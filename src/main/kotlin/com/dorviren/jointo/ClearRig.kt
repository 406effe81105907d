package com.dorviren.jointo

/**
 * Deletes the whole skeleton: every bone with its poses, tracks and puppet groups (see
 * [removeBones]). Drawings bound to a bone stay, unbound. One undo step.
 */
fun EditorState.clearRig() {
    val p = project
    if (p.rig.bones.isEmpty()) return
    opUndo(tr("İskeleti sil")) {
        removeBones(p, p.rig.bones.indices.toSet())
        motionPuppet = 0
        selection = emptyList(); selectedText = null
    }
}
