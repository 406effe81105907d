package com.dorviren.jointo

/**
 * Drops the gesture [begin] started (a second finger turned it into a pinch, or the pen left):
 * the stroke being drawn leaves its layer together with its undo step, the lasso is forgotten.
 */
fun EditorState.cancelGesture() {
    // A select drag keeps what it did so far.
    if (selectDrag != null) { selectEnd(); return }
    toolDrag?.let { toolEnd(it); return }
    gestureActive = false
    lassoPts = null; shapeFrom = null
    val s = liveStroke ?: run { bump(); return }
    liveStroke = null
    frame.layers.forEach { l -> l.removeAll { it === s } }
    dropUndoStep()
    touch()
}
