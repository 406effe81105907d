/*
 * A mutable world rectangle whose equality compares all four edges, which lets setWorld skip
 * updates that change nothing. Width comes from the edges, so l=0 and r=1920 give w=1920.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF

/** Dünya dikdörtgeni (Project.world). Alanları düzenlenebilir. */
class WorldRect(var l: Float, var t: Float, var r: Float, var b: Float) {
    val w: Float get() = r - l
    val h: Float get() = b - t
    fun copyRect() = WorldRect(l, t, r, b)
    fun rectF() = RectF(l, t, r, b)

    override fun equals(other: Any?): Boolean =
        other is WorldRect && other.l == l && other.t == t && other.r == r && other.b == b

    override fun hashCode(): Int =
        ((l.hashCode() * 31 + t.hashCode()) * 31 + r.hashCode()) * 31 + b.hashCode()
}
