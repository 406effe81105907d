package com.dorviren.jointo

/** Sets layer [i]'s blend mode as one undo step; the same mode does nothing. */
fun EditorState.setLayerBlend(i: Int, b: LayerBlend) {
    val l = project.layers.getOrNull(i) ?: return
    if (l.blend == b) return
    pushUndo()
    l.blend = b
    touchAll()
}
