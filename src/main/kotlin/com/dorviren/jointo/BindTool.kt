package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import com.dorviren.jointo.gfx.Matrix

/**
 * The Bind tool's tap at scene point ([x], [y]) within [tol]: the element under it is bound to
 * the nearest bone (one undo step).
 */
fun EditorState.bindAt(x: Float, y: Float, tol: Float) {
    val m = mats() ?: run { message = tr("Önce iskelet ekleyin"); return }
    val e = smartTargets(x, y, tol).firstOrNull()?.el ?: return
    opUndo(tr("Bağla")) { bindToNearest(e, m) }
}

/** "Hepsini bağla": every stroke of the current frame not yet on a bone is bound to the nearest bone. */
fun EditorState.bindAll() {
    val m = mats() ?: run { message = tr("Önce iskelet ekleyin"); return }
    val free = frame.layers.indices.filter { layerUsable(it) }
        .flatMap { frame.layers[it].filterIsInstance<Stroke>() }.filter { it.bone < 0 }
    if (free.isEmpty()) return
    opUndo(tr("Hepsini bağla")) { free.forEach { bindToNearest(it, m) } }
}

/**
 * Binds [e] to the bone of the current pose ([m]) nearest the middle of its bounds, keeping it
 * where it is drawn: its points are taken into that bone's own space.
 */
private fun EditorState.bindToNearest(e: Element, m: Array<Matrix>) {
    val rig = project.rig
    val c = elementBounds(e, m).let { Offset(it.centerX(), it.centerY()) }
    val nb = rig.bones.indices.minByOrNull { b ->
        val h = RigMath.headWorld(rig, m, b); val t = RigMath.tailWorld(rig, m, b)
        segDist(c, Offset(h[0], h[1]), Offset(t[0], t[1]))
    } ?: return
    if (nb == e.bone) return
    val t = Matrix()
    if (!m[nb].invert(t)) return
    if (e.bone in m.indices) t.preConcat(m[e.bone])
    transformElement(e, t, null)
    e.bone = nb
}
