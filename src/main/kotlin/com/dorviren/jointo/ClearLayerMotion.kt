package com.dorviren.jointo

/**
 * "Katman hareketini sil": drops the tracks of layer [li], so the layer goes back to its rest
 * transform. An index outside the layers does nothing. The caller takes the undo step (it runs
 * inside [EditorState.opUndo]).
 */
fun EditorState.clearLayerMotion(li: Int) {
    val id = project.layers.getOrNull(li)?.id ?: return
    synchronized(stateLock) { project.tracks.removeAll { it.layer == id } }
    // A selected key that belonged to a removed track would point at nothing.
    if (selectedKey?.first?.layer == id) selectedKey = null
    keySel = keySel.filterNot { it.first.layer == id }
    rebake()
}
