package com.dorviren.jointo

/**
 * "Tüm karelere": seçimin kopyalarını [targets] karelerinin aynı katmanına koyar (varsayılan
 * diğer tüm kareler). Kopyalar kimliklerini korur; katmanında aynı kimlikli öğe bulunan kareye
 * o öğe yeniden konmaz, sabit katmanın paylaşılan listesi atlanır. Tek geri-al adımı.
 */
fun EditorState.selectionToAllFrames(targets: List<Int> = project.frames.indices.toList()) {
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return }
    commitTextEdit()
    val cur = frame.layers[li]
    val src = cur.filter { e -> selection.any { it === e } }
    val lists = targets.filter { it in project.frames.indices }
        .mapNotNull { project.frames[it].layers.getOrNull(li) }
        .filter { it !== cur }
    if (lists.none { l -> src.any { e -> l.none { it.id == e.id } } }) {
        message = tr("Seçim zaten tüm karelerde"); return
    }
    pushUndo()
    editKey = null
    var n = 0
    for (l in lists) {
        val add = src.filter { e -> l.none { it.id == e.id } }
        if (add.isEmpty()) continue
        l.addAll(add.map { it.copyElement() }); n++
    }
    message = trf("%d kareye kopyalandı", n)
    touchAll()
}
