package com.dorviren.jointo

/** Açıklama öğesi (etiket, renk ve konum). */
class ChartLegend(val label: String, val color: Int, val x: Float, val y: Float)
