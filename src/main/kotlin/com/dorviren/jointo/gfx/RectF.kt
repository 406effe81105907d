package com.dorviren.jointo.gfx

/**
 * Float rectangle with mutable edges, as android.graphics.RectF. Nothing keeps left <= right or
 * top <= bottom, so width and height are negative for an inverted rect.
 */
class RectF(
    @JvmField var left: Float = 0f,
    @JvmField var top: Float = 0f,
    @JvmField var right: Float = 0f,
    @JvmField var bottom: Float = 0f,
) {
    constructor(src: RectF) : this(src.left, src.top, src.right, src.bottom)

    fun width(): Float = right - left
    fun height(): Float = bottom - top
    fun centerX(): Float = (left + right) * 0.5f
    fun centerY(): Float = (top + bottom) * 0.5f

    /**
     * Empty when it has no area: right <= left or bottom <= top.
     */
    fun isEmpty(): Boolean = left >= right || top >= bottom

    fun set(l: Float, t: Float, r: Float, b: Float) { left = l; top = t; right = r; bottom = b }
    fun set(src: RectF) { set(src.left, src.top, src.right, src.bottom) }

    /**
     * Grows this rect to enclose r. An empty r changes nothing, and an empty this takes r as is,
     * so a default RectF() can start an accumulation.
     */
    fun union(r: RectF) {
        if (r.isEmpty()) return
        if (isEmpty()) { set(r); return }
        if (r.left < left) left = r.left
        if (r.top < top) top = r.top
        if (r.right > right) right = r.right
        if (r.bottom > bottom) bottom = r.bottom
    }

    /**
     * Grows this rect to enclose the point. Unlike union(RectF), an empty rect is grown from its
     * own edges, not replaced.
     */
    fun union(x: Float, y: Float) {
        if (x < left) left = x else if (x > right) right = x
        if (y < top) top = y else if (y > bottom) bottom = y
    }

    /**
     * Moves each edge inward by dx and dy; negative values grow the rect.
     */
    fun inset(dx: Float, dy: Float) { left += dx; top += dy; right -= dx; bottom -= dy }

    /**
     * The copy keeps later changes to this rect out of the returned value.
     */
    internal fun sk(): org.jetbrains.skia.Rect = org.jetbrains.skia.Rect.makeLTRB(left, top, right, bottom)
}
