package com.dorviren.jointo

/** Sets the project's frame rate (1..60). One undo step; nothing happens when it is unchanged. */
fun EditorState.setFps(fps: Int) {
    val v = fps.coerceIn(1, 60)
    if (project.fps == v) return
    opUndo(trf("Kare hızı: %d", v)) { project.fps = v }
}
