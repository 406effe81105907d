package com.dorviren.jointo

/**
 * "Kamera hareketini sil": drops every camera track, so the camera goes back to its rest framing.
 * Camera follows are kept. The caller takes the undo step (it runs inside [EditorState.opUndo]).
 */
fun EditorState.clearCameraMotion() {
    synchronized(stateLock) { project.tracks.removeAll { it.isCamera } }
    // A selected key that belonged to a removed track would point at nothing.
    if (selectedKey?.first?.isCamera == true) selectedKey = null
    keySel = keySel.filterNot { it.first.isCamera }
    rebake()
}
