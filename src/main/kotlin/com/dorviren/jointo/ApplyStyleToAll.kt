package com.dorviren.jointo

/**
 * Seçili balonun stilini (yazı tipi, renkler, çizgi, gölge, boşluk, hiza, kuyruk) projedeki tüm
 * diğer metin ve balonlara kopyalar; balon biçimi ve metin değişmez. Tek geri-al adımı.
 */
fun EditorState.applyStyleToAll() {
    val src = selectedText ?: run { message = tr("Önce bir balon seç"); return }
    commitTextEdit()
    val targets = project.frames.flatMap { f -> f.layers.flatMap { l -> l.filterIsInstance<TextEl>() } }
        .filter { it !== src }.distinct()
    if (targets.isEmpty()) { message = tr("Başka balon yok"); return }
    pushUndo()
    editKey = null
    for (t in targets) { Bubbles.copyStyle(src, t); Bubbles.resolve(t, project) }
    message = trf("Stil %d balona uygulandı", targets.size)
    touchAll()
}
