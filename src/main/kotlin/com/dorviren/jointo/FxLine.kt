package com.dorviren.jointo

/** Stroke line: color and width. */
data class FxLine(val c: Int, val w: Float)
