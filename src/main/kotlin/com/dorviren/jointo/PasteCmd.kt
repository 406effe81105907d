package com.dorviren.jointo

/**
 * The menu's Paste: keys when keys were copied last ([EditorState.pasteKeys] at the playhead),
 * otherwise the copied elements into the current layer of the current frame, with new ids,
 * 12 px right and down, selected. Groups among the copies get a new shared group id.
 */
fun EditorState.pasteCmd() {
    if (EditorState.lastCopied == EditorState.COPIED_KEYS) {
        if (!pasteKeys()) message = tr("Pano boş")
        return
    }
    val clip = EditorState.clipboard
    if (clip.isNullOrEmpty()) { message = tr("Pano boş"); return }
    val li = layerIndex.coerceIn(0, project.layers.size - 1)
    if (!layerUsable(li)) {
        message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return
    }
    commitTextEdit()
    pushUndo()
    editKey = null
    // Each paste copies the clipboard again, so pasting twice gives two independent sets.
    addShiftedCopies(clip, li)
}
