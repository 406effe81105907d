package com.dorviren.jointo

/**
 * Seçimi katmanı içinde [step] kadar öne / arkaya alır (yalnız geçerli karede); grup bloğu
 * tek parça oynar. Sıra değişmediyse false ve geri-al adımı atılmaz.
 */
fun EditorState.arrange(step: ArrangeStep): Boolean {
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return false }
    if (!layerUsable(li)) {
        message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return false
    }
    val list = frame.layers[li]
    val sel = list.indices.filter { i -> selection.any { it === list[i] } }.toSet()
    val order = ElementGroups.arrangeOrder(list.map { it.group }, sel, step) ?: return false
    commitTextEdit()
    pushUndo()
    editKey = null
    val n = order.map { list[it] }
    // Refilled in place: frames sharing this list (a static layer) see the same order.
    list.clear(); list.addAll(n)
    message = step.label
    touch()
    return true
}
