package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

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
    val groups = HashMap<String, String>()
    val mats = mats()
    val shift = Matrix().apply { setTranslate(12f, 12f) }
    // Each paste copies the clipboard again, so pasting twice gives two independent sets.
    val copies = clip.map { e ->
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
