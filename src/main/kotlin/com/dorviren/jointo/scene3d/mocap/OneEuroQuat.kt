/*
 * Adaptive low-pass for rotation streams: filter slerps the previous output toward each sample,
 * raising the cutoff with smoothed angular speed so jitter is damped while fast motion lags less.
 */
package com.dorviren.jointo.scene3d.mocap

class OneEuroQuat(var minCutoff: Double = 1.2, var beta: Double = 0.4, var dCutoff: Double = 1.0) {

    private var q: Quat? = null
    private var tPrev = 0.0
    private var speed = 0.0

    fun reset() { q = null; speed = 0.0 }

    fun filter(v: Quat, t: Double): Quat {
        val p = q
        // Non-finite samples pass through without touching state, and the first finite one seeds
        // it.
        if (p == null || !v.isFinite) {
            if (v.isFinite) { q = v; tPrev = t; speed = 0.0 }
            return v
        }
        val dt = (t - tPrev).coerceIn(0.001, 0.5)
        tPrev = t
        val ang = Quat.angleBetween(p, v)
        val rawSpeed = ang / dt
        speed += oneEuroAlpha(dCutoff, dt) * (rawSpeed - speed)
        val cutoff = minCutoff + beta * speed
        val a = oneEuroAlpha(cutoff, dt)
        return Quat.slerp(p, v, a).normalized().also { q = it }
    }

    val value: Quat? get() = q
}
