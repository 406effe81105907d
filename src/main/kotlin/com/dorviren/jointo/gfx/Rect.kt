package com.dorviren.jointo.gfx

/**
 * Integer rectangle with mutable edges, as android.graphics.Rect; Canvas.drawBitmap takes it as
 * the source area in bitmap pixels.
 */
class Rect(
    @JvmField var left: Int = 0,
    @JvmField var top: Int = 0,
    @JvmField var right: Int = 0,
    @JvmField var bottom: Int = 0,
) {
    fun set(l: Int, t: Int, r: Int, b: Int) { left = l; top = t; right = r; bottom = b }
}
