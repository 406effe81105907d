package com.dorviren.jointo

/**
 * Finishes the gesture [begin] started. A stroke that is a single tap gets its point twice so
 * it draws as a dot; the lasso closes its outline and selects what lies inside.
 */
fun EditorState.end() {
    if (selectDrag != null) { selectEnd(); return }
    toolDrag?.let { toolEnd(it); return }
    gestureActive = false
    boneDrag?.let { d ->
        boneDrag = null
        val b = project.rig.bones.getOrNull(d.bone)
        // A new bone without length (a click) is dropped, and with it its undo step.
        if (!d.alt && b != null && kotlin.math.hypot(b.tx - b.hx, b.ty - b.hy) < 1f) {
            project.rig.bones.removeAt(d.bone); dropUndoStep()
        }
        touchAll()
        return
    }
    shapeFrom = null
    val s = liveStroke
    if (s != null) {
        liveStroke = null
        if (s.pts.size == 2) s.add(s.pts[0], s.pts[1], s.pressure?.get(0) ?: -1f)
        touch()
        return
    }
    val l = lassoPts ?: return
    lassoPts = null
    lassoSelect(l)
}
