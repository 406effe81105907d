package com.dorviren.jointo

/**
 * Everything under scene point ([cx], [cy]) within [tol], topmost first: the usable layers from the
 * top, each layer's elements from the top. Locked elements and eraser strokes are never targets.
 * A text element is a [SmartKind.BUBBLE], an element bound to a puppet's bone is that puppet's
 * [SmartKind.PUPPET_BODY], any other drawn element an [SmartKind.ELEMENT].
 */
fun EditorState.smartTargets(cx: Float, cy: Float, tol: Float): List<SmartHit> {
    val m = mats()
    val rig = project.rig
    return buildList {
        for (li in frame.layers.indices.reversed()) {
            if (!layerUsable(li)) continue
            // The point is tested in the layer's own space, like the layer's elements.
            val p = toLayerOf(li, cx, cy)
            val els = frame.layers[li]
            for (i in els.indices.reversed()) {
                val e = els[i]
                if (e.locked || (e is Stroke && e.eraser)) continue
                if (!hitsElement(e, p[0], p[1], tol, m)) continue
                val puppet = if (e.bone >= 0) rig.groupOf(e.bone) else -1
                add(when {
                    e is TextEl -> SmartHit(SmartKind.BUBBLE, layer = li, el = e)
                    puppet >= 0 -> SmartHit(SmartKind.PUPPET_BODY, puppet = puppet, bone = e.bone, layer = li, el = e)
                    else -> SmartHit(SmartKind.ELEMENT, layer = li, el = e)
                })
            }
        }
    }
}
