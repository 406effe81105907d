package com.dorviren.jointo

/**
 * What a press at scene point ([x], [y]) within [tol] would take hold of: first the handles of
 * what is already picked (the framed puppet's corners, the selected text's handles as
 * [SmartKind.BUBBLE] with the handle in [SmartHit.corner]), then the topmost target of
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
    val hits = smartTargets(x, y, tol)
    // A selected element under the point wins over what lies above it, so it can be dragged.
    hits.firstOrNull { h -> h.kind == SmartKind.ELEMENT && selection.any { it === h.el } }?.let {
        return SmartHit(SmartKind.SEL_BODY, layer = it.layer, el = it.el)
    }
    return hits.firstOrNull() ?: SmartHit(SmartKind.NONE)
}
