package com.dorviren.jointo

/**
 * Deletes bone [i]: its children and bound parts move up to its parent (or come loose), its pose
 * entries and keys go, and the later bones are renumbered ([removeBones]). One undo step.
 */
fun EditorState.deleteBone(i: Int) {
    if (i !in project.rig.bones.indices) return
    opUndo(tr("Kemik silindi")) {
        removeBones(project, setOf(i))
        selection = emptyList()
    }
}
