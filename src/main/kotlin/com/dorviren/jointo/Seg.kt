package com.dorviren.jointo

/** Zaman cizgisindeki bir cekim parcasi; sourceAt zamani kaynak zamanina cevirir. */
class Seg(
    val shot: Shot,
    val project: Project?,
    val start: Float,
    val length: Float,
) {
    val end get() = start + length
    /**
     * t is clamped to the segment: length 2 at speed 1.5 maps at most to trimIn + 3.
     */
    fun sourceAt(t: Float): Float =
        shot.trimIn + (t - start).coerceIn(0f, length) * shot.speed
}
