package com.dorviren.jointo.scene3d.mocap

/** One Euro filter for [Vec3] values; the cutoff is driven by the vector speed. */
class OneEuro3(var minCutoff: Double = 1.0, var beta: Double = 0.5, var dCutoff: Double = 1.0) {
    private var x: Vec3? = null
    private var dx = Vec3.ZERO
    private var tPrev = 0.0

    val value: Vec3? get() = x

    fun reset() { x = null; dx = Vec3.ZERO }

    fun filter(v: Vec3, t: Double): Vec3 {
        val cur = x
        // The first finite vector seeds the filter. A non-finite vector is returned unchanged and
        // never stored.
        if (cur == null || !v.isFinite()) {
            if (v.isFinite()) { x = v; dx = Vec3.ZERO; tPrev = t }
            return v
        }
        // Clamping dt to [1 ms, 0.5 s] keeps the speed finite for repeated timestamps.
        val dt = (t - tPrev).coerceIn(1e-3, 0.5)
        tPrev = t
        // Derivative + the cutoff it drives.
        dx = dx.lerp(v.minus(cur).div(dt), oneEuroAlpha(dCutoff, dt))
        // One cutoff from the speed magnitude smooths all three axes alike.
        val c = minCutoff + beta * dx.length()
        val out = cur.lerp(v, oneEuroAlpha(c, dt))
        x = out
        return out
    }
}
