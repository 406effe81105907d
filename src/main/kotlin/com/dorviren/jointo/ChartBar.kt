package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/** Çizelgedeki tek bir çubuk: satır, seri, dikdörtgen, değer ve taban. */
class ChartBar(val row: Int, val series: Int, val rect: RectF, val value: Double, val base: Float, val horizontal: Boolean)
