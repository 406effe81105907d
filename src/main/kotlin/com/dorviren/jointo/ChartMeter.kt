package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/** Gösterge öğesi (row). */
class ChartMeter(val row: Int, val box: RectF, val frac: Float, val value: Double, val label: String)
