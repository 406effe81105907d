package com.dorviren.jointo

/**
 * Adds the picture at [path] ([w]×[h] pixels). While a photo frame is selected, the picture
 * fills its first empty window instead; otherwise it becomes a new image in the middle of the
 * canvas, shrunk to fit within 92% of each side, and is selected.
 */
fun EditorState.addImage(path: String, w: Int, h: Int) {
    if (fillSelectedFrame(path)) return
    val p = project
    val iw = w.coerceAtLeast(1).toFloat(); val ih = h.coerceAtLeast(1).toFloat()
    val k = minOf(1f, p.width * 0.92f / iw, p.height * 0.92f / ih)
    addImageEl(ImageEl(path, p.width / 2f, p.height / 2f, iw * k, ih * k))
}
