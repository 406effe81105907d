package com.dorviren.jointo

/**
 * Continues the gesture [begin] started to scene point ([x], [y]) with pen pressure [pr]
 * (-1 = none). A brush / eraser stroke takes the point, drawn toward it by the stabiliser
 * ([EditorState.stabilize]); with [shift] the stroke becomes a straight line from its first
 * point; a shape is redrawn from its anchor ([shift] locks its proportions, [alt] centres it on
 * the anchor). The lasso adds the point to its outline.
 */
@Suppress("UNUSED_PARAMETER")
fun EditorState.move(x: Float, y: Float, pr: Float = -1f, shift: Boolean = false, alt: Boolean = false) {
    if (selectDrag != null) { selectMove(x, y, shift, alt); return }
    toolDrag?.let { toolMove(it, x, y); return }
    boneDrag?.let { d ->
        val bones = project.rig.bones
        val b = bones.getOrNull(d.bone) ?: return
        b.tx = x; b.ty = y
        if (d.alt) bones.filter { it.parent == d.bone }.forEach { it.hx = x; it.hy = y }
        touchAll()
        return
    }
    val s = liveStroke
    if (s != null) {
        val li = frame.layers.indexOfFirst { l -> l.any { it === s } }
        if (li < 0) { liveStroke = null; return }
        val p = toLayerOf(li, x, y)
        val a = shapeFrom
        if (a != null) {
            // A shape is redrawn from its anchor to this point: shift keeps it square (a line
            // on 15° steps), alt grows it around the anchor.
            s.pts = ShapeGen.points(shape, a[0], a[1], p[0], p[1], lock = shift, center = alt)
            s.pressure = null; s.cache = null
        } else if (shift) {
            // A straight line keeps only the first point and this one.
            s.pts = floatArrayOf(s.pts[0], s.pts[1])
            s.pressure = s.pressure?.let { floatArrayOf(it[0]) }
            s.add(p[0], p[1], pr)
        } else {
            // The stabiliser lets the pen lag behind the pointer: 0 follows exactly, 1 moves a
            // tenth of the way on each step.
            val k = 1f - stabilize.coerceIn(0f, 1f) * 0.9f
            val lx = s.pts[s.pts.size - 2]; val ly = s.pts[s.pts.size - 1]
            s.add(lx + (p[0] - lx) * k, ly + (p[1] - ly) * k, pr)
        }
        touch()
        return
    }
    val l = lassoPts ?: return
    lassoPts = l + floatArrayOf(x, y)
    bump()
}
