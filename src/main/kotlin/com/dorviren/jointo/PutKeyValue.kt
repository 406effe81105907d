package com.dorviren.jointo

/**
 * Writes value [v] as a key at the playhead (snapped to the frame grid) on the track of [bone]
 * (or of [layer] when given), creating the track or replacing the key there, and rebakes. Edits
 * of the same track within 0.9 s of each other (a drag) are one undo step.
 */
internal fun EditorState.putKeyValue(bone: Int, layer: String?, v: FloatArray) {
    val p = project
    val fps = maxOf(p.fps, 1)
    val end = if (p.keyMode) p.duration else p.totalSeconds
    val t = (Math.round(time * fps).toFloat() / fps).coerceIn(0f, end)
    val now = System.currentTimeMillis()
    val k = "key:$bone:$layer"
    if (editKey != k || now - editAt > 900L) pushUndo()
    editKey = k; editAt = now
    synchronized(stateLock) {
        val tr0 = p.tracks.firstOrNull { if (layer != null) it.layer == layer else it.layer == null && it.bone == bone }
            ?: Track(if (layer != null) 0 else bone, layer = layer).also { p.tracks.add(it) }
        val key = tr0.keyNear(t, 0.5f / fps)?.also { it.v = v }
            ?: Key(t, v).also { tr0.keys.add(it); tr0.sort() }
        selectedKey = tr0 to key; keySel = listOf(tr0 to key)
    }
    rebake()
}
