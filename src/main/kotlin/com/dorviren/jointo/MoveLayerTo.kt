package com.dorviren.jointo

/** Moves layer [i] to index [to] (0 = back; clamped), like dragging it in the layer panel. False
 *  when it is already there. */
fun EditorState.moveLayerTo(i: Int, to: Int): Boolean {
    val n = project.layers.size
    if (i !in 0 until n) return false
    val order = (0 until n).toMutableList()
    order.removeAt(i)
    order.add(to.coerceIn(0, n - 1), i)
    return applyLayerOrder(order)
}
