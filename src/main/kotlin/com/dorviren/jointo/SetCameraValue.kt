package com.dorviren.jointo

/** Sets one camera value at the playhead as a key ([i]: 0 x, 1 y pan from the canvas centre,
 *  2 zoom, 3 rotation); the other values keep what the camera shows there. */
fun EditorState.setCameraValue(i: Int, v: Float) {
    val cur = (KeyAnim.cameraAt(project, time) ?: Track.CAMERA_IDENTITY).copyOf(Track.CAMERA_IDENTITY.size)
    if (i !in cur.indices) return
    cur[i] = v
    putKeyValue(Track.CAMERA, null, cur)
}
