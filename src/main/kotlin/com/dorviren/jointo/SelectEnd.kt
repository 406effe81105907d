package com.dorviren.jointo

/**
 * Finishes the Select tool's drag: a marquee selects what lies inside it (a click on empty
 * canvas clears the selection), a puppet scale is folded in, and a press on an element that did
 * not move drops its undo step.
 */
fun EditorState.selectEnd() {
    val d = selectDrag ?: return
    selectDrag = null
    gestureActive = false
    snapDrag = null; snapGuides = null
    when (d.action) {
        SmartAction.MARQUEE -> {
            val l = lassoPts
            lassoPts = null
            if (d.moved && l != null) lassoSelect(l) else { clearSelection(); puppetPicked = false }
        }
        SmartAction.SCALE_PUPPET -> endPuppetScale()
        SmartAction.MOVE_SEL, SmartAction.BUBBLE, SmartAction.SCALE_SEL, SmartAction.ROTATE_SEL ->
            if (d.moved) touch() else dropUndoStep()
        else -> {}
    }
    // A photo let go over a photo frame's slot goes into the slot.
    if (d.action == SmartAction.MOVE_SEL && d.moved) dropSelectionIntoFrame()
    bump()
}
