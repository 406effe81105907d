package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/**
 * The Select tool's press at scene point ([x], [y]) within [tol], by what [smartHitAt] finds
 * there: a handle of the selected text box starts a tail, rotation or resize drag; an element
 * is selected (if it was not already) and starts a move that snaps to the guides; a puppet's
 * body picks the puppet and moves it; a corner of the framed puppet scales it; a corner of the
 * selection scales it about the opposite corner, its grip turns it about its centre; empty canvas
 * starts a marquee; a double press on a member of the selected group enters that group; an Alt
 * press picks the target under the selected one. Each drag of elements is one undo step.
 */
fun EditorState.selectBegin(x: Float, y: Float, tol: Float) {
    // A double press on a member of the selected group enters the group with that member selected.
    if (smartDouble) enterGroupAt(x, y, tol)?.let { h ->
        h.el?.let { if (h.layer >= 0) layerIndex = h.layer; selectOnly(it) }
        return
    }
    // Alt+press takes the target under the selected one (from the top again past the last); a
    // puppet or a closed group counts once.
    val hit = if (smartAlt) smartTargets(x, y, tol)
        .distinctBy { h -> if (h.puppet >= 0) h.puppet else h.el?.group?.takeIf { it != groupFocus } ?: h.el }
        .let { hs ->
            val cur = hs.indexOfFirst { h ->
                if (h.puppet >= 0) puppetPicked && selectedPuppet == h.puppet else selection.any { it === h.el }
            }
            hs.getOrNull(smartCycleIndex(hs.size, cur))
        } ?: smartHitAt(x, y, tol)
    else smartHitAt(x, y, tol)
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
            if (selection.none { it === e }) smartSelectAt(x, y, tol, hit.takeIf { smartAlt })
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
        SmartAction.SCALE_SEL, SmartAction.ROTATE_SEL -> {
            val b = selectionBounds() ?: return
            val turn = hit.kind == SmartKind.SEL_ROTATE
            pushUndo(); editKey = null
            // A turned rounded rect cannot stay axis-aligned: it becomes a polygon along its outline.
            if (turn) selection.filterIsInstance<Part>().filter { it.kind == PartKind.RRECT }.forEach { e ->
                val n = e.nums
                val r = n[4].coerceIn(0f, minOf(kotlin.math.abs(n[2] - n[0]), kotlin.math.abs(n[3] - n[1])) / 2f)
                val arcs = listOf(Triple(n[2] - r, n[1] + r, -90.0), Triple(n[2] - r, n[3] - r, 0.0),
                    Triple(n[0] + r, n[3] - r, 90.0), Triple(n[0] + r, n[1] + r, 180.0))
                e.nums = arcs.flatMap { (cx, cy, a0) ->
                    (0..6).flatMap { k -> val a = Math.toRadians(a0 + k * 15.0)
                        listOf(cx + r * kotlin.math.cos(a).toFloat(), cy + r * kotlin.math.sin(a).toFloat()) }
                }.toFloatArray()
                e.kind = PartKind.POLY; e.cache = null
            }
            val p = toLayerOf(hit.layer, x, y)
            selectDrag = SelectDrag(if (turn) SmartAction.ROTATE_SEL else SmartAction.SCALE_SEL, hit.layer, p[0], p[1]).apply {
                val k = hit.corner
                pivotX = if (turn) b.centerX() else if (k == 0 || k == 3) b.right else b.left
                pivotY = if (turn) b.centerY() else if (k < 2) b.bottom else b.top
            }
        }
        SmartAction.SCALE_PUPPET -> {
            if (beginPuppetScale(x, y, tol)) selectDrag = SelectDrag(SmartAction.SCALE_PUPPET, -1, x, y)
        }
        else -> selectDrag = SelectDrag(SmartAction.MARQUEE, -1, x, y)
    }
}
