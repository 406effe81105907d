package com.dorviren.jointo

/** Çizilmiş bir nokta (ekran konumu ve veri değerleri). */
class ChartPoint(val series: Int, val row: Int, val x: Float, val y: Float, val xv: Double, val yv: Double)
