package com.dorviren.jointo

/** Renames layer [i] to the trimmed [name] (at most 40 characters) as one undo step; a blank or
 *  unchanged name does nothing. */
fun EditorState.renameLayer(i: Int, name: String) {
    val l = project.layers.getOrNull(i) ?: return
    val n = name.trim().take(40)
    if (n.isEmpty() || n == l.name) return
    pushUndo()
    l.name = n
    bump()
}
