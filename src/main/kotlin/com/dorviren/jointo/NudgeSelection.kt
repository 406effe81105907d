package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/** Moves the selection by ([dx], [dy]) px in layer space on the current frame (arrow keys).
 *  Nudges that follow each other within 900 ms are one undo step. */
fun EditorState.nudgeSelection(dx: Float, dy: Float) {
    if (selection.isEmpty()) return
    commitTextEdit()
    val now = System.currentTimeMillis()
    val k = "selection:nudge"
    if (editKey != k || now - editAt > 900L) pushUndo()
    editKey = k; editAt = now
    val m = Matrix().apply { setTranslate(dx, dy) }
    val mats = mats()
    for (e in selection) transformElement(e, m, mats)
    touch()
}
