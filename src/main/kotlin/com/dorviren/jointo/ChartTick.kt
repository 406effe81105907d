package com.dorviren.jointo

/** Eksen işareti: değer, konum ve etiket. */
class ChartTick(val value: Double, val pos: Float, val label: String)
