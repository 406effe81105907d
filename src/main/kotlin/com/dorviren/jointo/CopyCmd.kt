package com.dorviren.jointo

/**
 * The menu's Copy: selected keys go to the key clipboard ([EditorState.copyKeys]); otherwise
 * copies of the selected elements, in layer order, go to the element clipboard.
 */
fun EditorState.copyCmd() {
    if (keySel.isNotEmpty() || selectedKey != null) { copyKeys(); return }
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return }
    commitTextEdit()
    val src = frame.layers[li].filter { e -> selection.any { it === e } }
    EditorState.clipboard = src.map { it.copyElement() }
    EditorState.lastCopied = "elements"   // anything but COPIED_KEYS makes Paste use elements
    message = trf("%d öğe kopyalandı", src.size)
}
