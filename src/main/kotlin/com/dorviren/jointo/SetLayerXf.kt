package com.dorviren.jointo

/** Sets one transform value of the current layer at the playhead as a key ([i]: 0 x, 1 y
 *  offset px, 2 scale, 3 rotation, 4 opacity); the other values keep what the layer shows there. */
fun EditorState.setLayerXf(i: Int, v: Float) {
    val l = project.layers.getOrNull(layerIndex) ?: return
    val id = Track.LAYER_IDENTITY
    // Older keys may lack opacity, so missing values are filled from the identity.
    val cur = (KeyAnim.layerAt(project, l.id, time) ?: id).let { c -> FloatArray(id.size) { c.getOrElse(it) { id[it] } } }
    if (i !in cur.indices) return
    cur[i] = v
    putKeyValue(0, l.id, cur)
}
