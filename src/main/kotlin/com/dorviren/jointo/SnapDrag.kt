package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/** State of a snapping drag: the dragged box, the boxes it can snap to and the canvas. */
class SnapDrag(val ox: Float, val oy: Float, val box: Snap.Box, val targets: List<Snap.Box>,
    val canvas: Snap.Box, val th: Float, val lm: Matrix?, val inv: Matrix?)
