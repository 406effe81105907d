/*
 * A drawn stroke kept as flat x,y pairs with optional per-point pressure; add appends a point and
 * clears the cached Path, which path() rebuilds only when needed, so changing pts any other way
 * leaves a stale cache.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Path

class Stroke(
    var pts: FloatArray,       // x,y,x,y...
    var color: Int,
    var width: Float,
    var eraser: Boolean = false,
    override var bone: Int = -1,
    var brush: Brush = Brush.PEN,
    var alpha: Float = 1f,
    var seed: Int = (Math.random() * 1_000_000).toInt(),
    var pressure: FloatArray? = null   // per-point pen pressure
) : Element() {
    @Transient var cache: Path? = null

    fun add(x: Float, y: Float, pr: Float = -1f) {
        pts = pts.copyOf(pts.size + 2)
        pts[pts.size - 2] = x; pts[pts.size - 1] = y
        if (pr >= 0f) {
            // The first point with pressure back-fills all earlier points with its own value:
            // after three plain points, adding one with pr 0.5 gives [0.5, 0.5, 0.5, 0.5].
            val old = pressure ?: FloatArray(pts.size / 2 - 1) { pr }
            pressure = old.copyOf(pts.size / 2)
            pressure!![pressure!!.size - 1] = pr
        }
        cache = null
    }

    fun path(): Path {
        cache?.let { return it }
        val p = Path()
        if (pts.size >= 4) {
            p.moveTo(pts[0], pts[1])
            var i = 2
            // quadratic smoothing between points
            while (i + 3 < pts.size) {
                val mx = (pts[i] + pts[i + 2]) / 2f; val my = (pts[i + 1] + pts[i + 3]) / 2f
                p.quadTo(pts[i], pts[i + 1], mx, my); i += 2
            }
            // For points A, B, C the path is a quad with control B to the midpoint of B and C,
            // then a line to C; two points give a straight line, and fewer give an empty path.
            p.lineTo(pts[pts.size - 2], pts[pts.size - 1])
        }
        cache = p; return p
    }

    override fun copyElement() = Stroke(
        pts.copyOf(), color, width, eraser, bone,
        brush, alpha, seed, pressure?.copyOf()
    ).meta(this)
}
