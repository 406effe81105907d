package com.dorviren.jointo

/**
 * Reorders the layers: [order] lists the old layer indices from the back (0) to the front. Every
 * frame's layer lists follow, and the current layer stays the same layer. One undo step; false
 * when [order] is not a permutation of the layers or changes nothing.
 */
internal fun EditorState.applyLayerOrder(order: List<Int>): Boolean {
    val p = project
    if (order.sorted() != p.layers.indices.toList()) return false
    if (order.withIndex().all { (k, i) -> k == i }) return false
    pushUndo()
    val layers = order.map { p.layers[it] }
    p.layers.clear(); p.layers.addAll(layers)
    for (f in p.frames) {
        // Frames missing a layer slot get an empty list, so every frame keeps one list per layer.
        val lists = order.map { f.layers.getOrNull(it) ?: mutableListOf() }
        f.layers.clear(); f.layers.addAll(lists)
    }
    layerIndex = order.indexOf(layerIndex).coerceAtLeast(0)
    touchAll()
    return true
}
