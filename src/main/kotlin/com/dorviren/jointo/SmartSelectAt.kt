package com.dorviren.jointo

/**
 * Selects what lies at scene point ([x], [y]) within [tol], as a click of the Select tool would,
 * without moving anything: a puppet's body picks the puppet, a text or drawn element selects it
 * (with the rest of its group, unless that group is open) on its layer, and empty canvas clears
 * the selection. Effect and light selections are dropped. Returns the hit.
 */
fun EditorState.smartSelectAt(x: Float, y: Float, tol: Float, picked: SmartHit? = null): SmartHit {
    // [picked]: a hit already chosen at the point (Alt+click's target underneath) to select instead.
    val hit = picked ?: smartHitAt(x, y, tol)
    selFx = null; selLight = null
    when (hit.kind) {
        SmartKind.PUPPET_BODY, SmartKind.PUPPET_SCALE, SmartKind.PUPPET_ROTATE,
        SmartKind.JOINT, SmartKind.ROOT -> {
            clearSelection()
            selectPuppet(hit.puppet)
        }
        SmartKind.ELEMENT, SmartKind.BUBBLE, SmartKind.SEL_BODY -> {
            val e = hit.el ?: return hit
            if (hit.layer >= 0) layerIndex = hit.layer
            puppetPicked = false
            val grp = e.group
            if (grp != null && grp != groupFocus) {
                selection = frame.layers[hit.layer].filter { it.group == grp && !it.locked }
                selectedText = null
                bump()
            } else if (selection.none { it === e }) selectOnly(e)
        }
        SmartKind.SEL_ROTATE, SmartKind.SEL_SCALE -> {}
        SmartKind.NONE -> { clearSelection(); puppetPicked = false }
    }
    return hit
}
