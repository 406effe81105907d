package com.dorviren.jointo

/**
 * Deletes layer [i]: the layer, its content on every frame and its motion keys. The last layer
 * stays. Deleting the 3D scene's layer removes the scene too. The layer below becomes the current
 * one. One undo step.
 */
fun EditorState.deleteLayer(i: Int) {
    val p = project
    val lay = p.layers.getOrNull(i) ?: return
    if (p.layers.size <= 1) return
    pushUndo()
    for (f in p.frames) if (i < f.layers.size) f.layers.removeAt(i)
    p.layers.removeAt(i)
    p.tracks.removeAll { it.layer == lay.id }
    if (p.scene3d?.layer == lay.id) p.scene3d = null
    layerIndex = (i - 1).coerceIn(0, p.layers.size - 1)
    selection = emptyList(); selectedText = null
    touchAll()
}
