package com.dorviren.jointo

/** Pasta dilimi (row). */
class ChartSlice(val row: Int, val cx: Float, val cy: Float, val r: Float, val r0: Float, val start: Float, val sweep: Float, val value: Double, val frac: Double)
