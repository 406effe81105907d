package com.dorviren.jointo

/** Çizgi serisi (pts noktaları, rows satırları). */
class ChartLine(val series: Int, val pts: FloatArray, val rows: IntArray)
