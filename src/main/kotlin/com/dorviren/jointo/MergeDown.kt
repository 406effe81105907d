package com.dorviren.jointo

/**
 * Merges layer [i] into the layer below it: on every frame its elements go on top of the lower
 * layer's. The merged layer and its motion keys are removed; the lower layer becomes the current
 * one. A static layer merged with a non-static one is split per frame first. One undo step.
 */
fun EditorState.mergeDown(i: Int) {
    val p = project
    if (i !in 1 until p.layers.size) return
    val upper = p.layers[i]; val lower = p.layers[i - 1]
    pushUndo()
    val bothStatic = upper.isStatic && lower.isStatic
    if (!bothStatic) { if (upper.isStatic) p.unshareLayer(i); if (lower.isStatic) p.unshareLayer(i - 1) }
    // With two static layers each shared list is merged once, not once per frame.
    val done = java.util.IdentityHashMap<List<Element>, Boolean>()
    for (f in p.frames) {
        val up = f.layers.getOrNull(i) ?: continue
        val down = f.layers[i - 1]
        if (done.put(down, true) == null) down.addAll(up)
        f.layers.removeAt(i)
    }
    p.layers.removeAt(i)
    p.tracks.removeAll { it.layer == upper.id }
    layerIndex = i - 1
    selection = emptyList(); selectedText = null
    message = trf("“%s” alttaki katmanla birleşti", upper.name)
    touchAll()
}
