package com.dorviren.jointo

/**
 * Pastes the frame clipboard right after the selected frames (the current frame when none is
 * selected). Each pasted frame is a fresh copy fitted to this project's layer count; the pasted
 * block ends up selected. False in key mode or with an empty clipboard.
 */
fun EditorState.pasteFrames(): Boolean {
    val clip = EditorState.frameClipboard
    if (clip.isEmpty()) return false
    if (project.keyMode) {
        message = tr("Anahtar modunda kare sayısı süreden gelir; ⏱ ile süreyi değiştir")
        return false
    }
    val n = project.layers.size
    val copies = clip.map { src ->
        src.deepCopy().also { f ->
            // Frames copied in another project may have more or fewer layers than this one.
            while (f.layers.size < n) f.layers.add(mutableListOf())
            while (f.layers.size > n) f.layers.removeAt(f.layers.size - 1)
        }
    }
    pushUndo()
    val at = (selectedFrames().last() + 1).coerceIn(0, project.frames.size)
    project.frames.addAll(at, copies)
    frameSel = (at until at + copies.size).toSet()
    frameAnchor = at; frameIndex = at
    message = if (copies.size > 1) trf("%d kare yapıştırıldı", copies.size) else tr("Kare yapıştırıldı")
    touchAll()
    return true
}
