package com.dorviren.jointo

/** Makes frame [i] (clamped) the current frame. A pending text edit is finished first, and the
 *  element selection, which belongs to the frame being left, is dropped when the frame changes. */
fun EditorState.setFrameIndex(i: Int) {
    commitTextEdit()
    val to = i.coerceIn(0, project.frames.size - 1)
    if (to != frameIndex) { selection = emptyList(); selectedText = null; groupFocus = null }
    seek(to)
}
