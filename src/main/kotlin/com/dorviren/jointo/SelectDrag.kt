package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/**
 * The Select tool's drag from press to release: what it does ([action]), where it started and
 * where it was last. Elements are dragged in the space of their [layer] (-1 = scene space, for a
 * puppet or the marquee).
 */
class SelectDrag(val action: SmartAction, val layer: Int, val x0: Float, val y0: Float) {
    /** The last point the drag was applied at. */
    var lx = x0
    var ly = y0
    /** Whether the pointer moved since the press; a press without a move is a click. */
    var moved = false

    // A handle drag on a text box: the box, its handle (see bubbleHandleAt) and its state at the press.
    var bubble: TextEl? = null
    var handle = -1
    /** Scene → the box's own space at the press. */
    var inv: Matrix? = null
    var bx = 0f
    var by = 0f
    var bw = 0f
    var bh = 0f
    var tx = 0f
    var ty = 0f
    var rot = 0f

    /** The fixed point of a scale (the opposite corner) or turn (the centre) of the selection, layer space. */
    var pivotX = 0f
    var pivotY = 0f
}
