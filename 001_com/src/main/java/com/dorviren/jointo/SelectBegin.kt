package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/**
 * The Select tool's press at scene point ([x], [y]) within [tol], by what [smartHitAt] finds
 * there: a handle of the selected text box starts a tail, rotation or resize drag; an element
 * is selected (if it was not already) and starts a move that snaps to the guides; a puppet's
 * body picks the puppet and moves it; a corner of the framed puppet scales it; empty canvas
 * starts a marquee. Each drag of elements is one undo step.
 */
fun EditorState.selectBegin(x: Float, y: Float, tol: Float) {
    val hit = smartHitAt(x, y, tol)
    selFx = null; selLight = null
    gestureActive = true
    when (smartActionFor(hit.kind)) {
        SmartAction.MOVE_SEL, SmartAction.BUBBLE -> {
            val e = hit.el ?: return
            if (e is TextEl && hit.kind == SmartKind.BUBBLE && hit.corner >= 0) {
                val inv = Matrix().takeIf { bubbleMatrix(e).invert(it) } ?: return
                val l = Bubbles.layout(e, project)
                pushUndo(); editKey = null
                selectDrag = SelectDrag(SmartAction.BUBBLE, hit.layer, x, y).apply {
                    bubble = e; handle = hit.corner; this.inv = inv
                    bx = e.x; by = e.y; bw = l.w; bh = l.h; tx = e.tailX; ty = e.tailY; rot = e.rot
                }
                return
            }
            if (selection.none { it === e }) smartSelectAt(x, y, tol)
            val sl = selLayer()
            if (sl < 0) return
            pushUndo(); editKey = null
            // Elements move in their layer's space, where the snap guides work too.
            val p = toLayerOf(sl, x, y)
            beginSnapSelection(p[0], p[1], tol)
            selectDrag = SelectDrag(SmartAction.MOVE_SEL, sl, p[0], p[1])
        }
        SmartAction.MOVE_PUPPET -> {
            clearSelection()
            selectPuppet(hit.puppet)
            beginSnapPuppet(hit.puppet, x, y, tol)
            selectDrag = SelectDrag(SmartAction.MOVE_PUPPET, -1, x, y)
        }
        SmartAction.SCALE_PUPPET -> {
            if (beginPuppetScale(x, y, tol)) selectDrag = SelectDrag(SmartAction.SCALE_PUPPET, -1, x, y)
        }
        else -> selectDrag = SelectDrag(SmartAction.MARQUEE, -1, x, y)
    }
}
