package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The bounds of what layer [li] holds on the current frame, in the layer's own space (eraser
 * strokes left out); null when it holds nothing.
 */
fun EditorState.layerBounds(li: Int): RectF? {
    val m = mats()
    var r: RectF? = null
    frame.layers.getOrNull(li)?.forEach { e ->
        if (e is Stroke && e.eraser) return@forEach
        val b = elementBounds(e, m)
        r?.union(b) ?: run { r = RectF(b) }
    }
    return r
}

/**
 * The Transform tool's press at scene point ([x], [y]) within [tol] on the active layer: like the
 * Select tool's handles, the grip above the layer's bounds turns the layer and a corner scales it
 * (both about its pivot); anywhere else the drag moves it. The values are keys at the playhead
 * ([setLayerXf]). A hidden or locked layer only leaves a message.
 */
fun EditorState.layerBegin(x: Float, y: Float, tol: Float) {
    val li = layerIndex.coerceIn(0, project.layers.size - 1)
    if (!layerUsable(li)) {
        message = tr(if (project.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return
    }
    val l = project.layers[li]
    val id = Track.LAYER_IDENTITY
    // Older keys may lack opacity, so missing values are filled from the identity (as setLayerXf does).
    val xf0 = (KeyAnim.layerAt(project, l.id, time) ?: id).let { c -> FloatArray(id.size) { c.getOrElse(it) { id[it] } } }
    val q = toLayerOf(li, x, y)
    val b = layerBounds(li)
    val mode = when {
        b == null -> ToolDrag.CAM_PAN
        hypot(q[0] - b.centerX(), q[1] - (b.top - PUPPET_ROT_GAP * tol)) <= tol -> ToolDrag.CAM_TURN
        listOf(b.left to b.top, b.right to b.top, b.right to b.bottom, b.left to b.bottom)
            .any { (cx, cy) -> hypot(q[0] - cx, q[1] - cy) <= tol } -> ToolDrag.CAM_ZOOM
        else -> ToolDrag.CAM_PAN
    }
    // The pivot in scene space: the layer's pivot (NaN = the stage centre) moved by the layer's offset.
    val px = (if (l.px.isNaN()) project.width / 2f else l.px) + xf0[0]
    val py = (if (l.py.isNaN()) project.height / 2f else l.py) + xf0[1]
    // A new undo step opens with the drag's first key; the drag's keys share it (see putKeyValue).
    editKey = null
    toolDrag = ToolDrag.Layer(mode, x, y, xf0, px, py)
    gestureActive = true
}

/** Continues the Transform tool's drag [d] to scene point ([x], [y]). */
fun EditorState.layerMove(d: ToolDrag.Layer, x: Float, y: Float) {
    when (d.mode) {
        ToolDrag.CAM_PAN -> {
            setLayerXf(0, d.xf0[0] + x - d.x0)
            setLayerXf(1, d.xf0[1] + y - d.y0)
        }
        ToolDrag.CAM_ZOOM -> {
            val r0 = hypot(d.x0 - d.px, d.y0 - d.py); val r = hypot(x - d.px, y - d.py)
            if (r0 > 1f) setLayerXf(2, (d.xf0[2] * r / r0).coerceIn(0.05f, 20f))
        }
        else -> {
            val a = atan2(y - d.py, x - d.px) - atan2(d.y0 - d.py, d.x0 - d.px)
            setLayerXf(3, d.xf0[3] + Math.toDegrees(a.toDouble()).toFloat())
        }
    }
}
