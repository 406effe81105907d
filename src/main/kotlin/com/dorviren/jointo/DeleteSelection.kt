package com.dorviren.jointo

/** Seçili öğeleri geçerli kareden siler (tek geri-al adımı); seçim boşsa yalnız mesaj. */
fun EditorState.deleteSelection() {
    if (selection.isEmpty()) { message = tr("Önce bir nesne seç"); return }
    commitTextEdit()
    pushUndo()
    editKey = null
    val sel = selection
    // Identity (===): an equal element elsewhere on the layer stays.
    frame.layers.forEach { l -> l.removeAll { e -> sel.any { it === e } } }
    selection = emptyList(); selectedText = null; groupFocus = null
    touch()
}
