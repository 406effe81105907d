package com.dorviren.jointo

/** Copies frames [idx] to the frame clipboard (deep copies, in timeline order). */
fun EditorState.copyFrames(idx: List<Int> = selectedFrames()) {
    val list = idx.filter { it in project.frames.indices }.distinct().sorted()
    if (list.isEmpty()) return
    EditorState.frameClipboard = list.map { project.frames[it].deepCopy() }
    EditorState.lastCopied = EditorState.COPIED_FRAMES
    message = if (list.size > 1) trf("%d kare kopyalandı", list.size) else tr("Kare kopyalandı")
}
