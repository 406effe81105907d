package com.dorviren.jointo

/**
 * What a press at scene point ([x], [y]) within [tol] would take hold of: first the handles of
 * what is already picked (the framed puppet's corners, the selected text's handles as
 * [SmartKind.BUBBLE] with the handle in [SmartHit.corner], the selection's corners and turn grip),
 * then the topmost target of
 * [smartTargets] — an element of the current selection there counts as [SmartKind.SEL_BODY].
 * [SmartKind.NONE] when nothing is there.
 */
fun EditorState.smartHitAt(x: Float, y: Float, tol: Float): SmartHit {
    val g = selectedPuppet
    if (g != null && puppetFramed) {
        val k = puppetHandleAt(x, y, tol)
        if (k >= 0) return SmartHit(SmartKind.PUPPET_SCALE, puppet = g, corner = k)
    }
    bubbleTarget?.let { t ->
        val k = bubbleHandleAt(t, x, y, tol)
        if (k >= 0) return SmartHit(SmartKind.BUBBLE, layer = frame.layers.indexOfFirst { l -> l.any { it === t } }, el = t, corner = k)
    }
    // The drawing selection's handles: its corners scale it, the grip above its top edge turns it.
    val sl = selLayer()
    if (sl >= 0) selectionBounds()?.let { b ->
        val q = toLayerOf(sl, x, y)
        if (kotlin.math.hypot(q[0] - b.centerX(), q[1] - (b.top - PUPPET_ROT_GAP * tol)) <= tol)
            return SmartHit(SmartKind.SEL_ROTATE, layer = sl, corner = 8)
        val k = listOf(b.left to b.top, b.right to b.top, b.right to b.bottom, b.left to b.bottom)
            .indexOfFirst { (cx, cy) -> kotlin.math.hypot(q[0] - cx, q[1] - cy) <= tol }
        if (k >= 0) return SmartHit(SmartKind.SEL_SCALE, layer = sl, corner = k)
    }
    val hits = smartTargets(x, y, tol)
    // A selected element under the point wins over what lies above it, so it can be dragged.
    hits.firstOrNull { h -> h.kind == SmartKind.ELEMENT && selection.any { it === h.el } }?.let {
        return SmartHit(SmartKind.SEL_BODY, layer = it.layer, el = it.el)
    }
    return hits.firstOrNull() ?: SmartHit(SmartKind.NONE)
}
