package com.dorviren.jointo

/** Sets layer [i]'s opacity (clamped to 0..1). Changes of the same layer within 0.9 s of each
 *  other (a slider drag) are one undo step. */
fun EditorState.setLayerOpacity(i: Int, v: Float) {
    val l = project.layers.getOrNull(i) ?: return
    val o = v.coerceIn(0f, 1f)
    if (o == l.opacity) return
    val now = System.currentTimeMillis()
    val k = "layer:opacity:${l.id}"
    if (editKey != k || now - editAt > 900L) pushUndo()
    editKey = k; editAt = now
    l.opacity = o
    touchAll()
}
