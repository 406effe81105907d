package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/**
 * Seçimi geçerli karede çoğaltır: kopyalar yeni kimlikle, 12 px sağa-aşağı kayık olarak
 * katmanın en önüne girer ve seçilir. Bir grubun kopyaları ortak, yeni bir grup kimliği alır.
 * Tek geri-al adımı.
 */
fun EditorState.duplicateSelection() {
    val li = selLayer()
    if (li < 0) { message = tr("Önce bir nesne seç"); return }
    if (!layerUsable(li)) {
        message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return
    }
    commitTextEdit()
    pushUndo()
    editKey = null
    // The copies keep the layer order of their sources.
    addShiftedCopies(frame.layers[li].filter { e -> selection.any { it === e } }, li)
}

/**
 * Adds copies of [src] to layer [li] of the current frame, with new ids, unlocked, 12 px right and
 * down, and selects them; groups among the copies get a new shared group id. The caller takes the
 * undo step. Duplicate and Paste both place their copies this way.
 */
internal fun EditorState.addShiftedCopies(src: List<Element>, li: Int) {
    val groups = HashMap<String, String>()
    val mats = mats()
    val shift = Matrix().apply { setTranslate(12f, 12f) }
    val copies = src.map { e ->
        e.copyElement().also { c ->
            c.id = Ids.next()
            c.group = e.group?.let { g -> groups.getOrPut(g) { ElementGroups.newId() } }
            c.locked = false
            transformElement(c, shift, mats)
        }
    }
    frame.layers[li].addAll(copies)
    selection = copies
    selectedText = copies.singleOrNull() as? TextEl
    groupFocus = null
    touch()
}
