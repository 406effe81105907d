package com.dorviren.jointo

/** Shows or hides layer [i] as one undo step. */
fun EditorState.toggleVisible(i: Int) {
    val l = project.layers.getOrNull(i) ?: return
    pushUndo()
    l.visible = !l.visible
    touchAll()
}
