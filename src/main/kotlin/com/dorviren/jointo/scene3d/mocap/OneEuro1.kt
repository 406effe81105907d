package com.dorviren.jointo.scene3d.mocap

import kotlin.math.abs

/**
 * 1-D One Euro adaptive low-pass filter. Smooths heavily while a value is still and tracks
 * fast changes with little lag, using a cutoff that grows with the signal's speed.
 */
class OneEuro1(
    /** Lowest cutoff when still (Hz). Lower = steadier. */
    var minCutoff: Double = 1.0,
    /** Speed coefficient: extra cutoff per unit speed. Higher = more responsive. */
    var beta: Double = 0.5,
    /** Cutoff for the derivative (speed) estimate. */
    var dCutoff: Double = 1.0,
) {
    private var x = Double.NaN
    private var dx = 0.0
    private var tPrev = 0.0

    /** Current filtered value (NaN before the first sample). */
    val value: Double get() = x

    fun reset() { x = Double.NaN; dx = 0.0 }

    fun filter(v: Double, t: Double): Double {
        // The first finite sample seeds the filter. Non-finite input is returned as is and leaves
        // the state untouched.
        if (x.isNaN() || !v.isFinite()) {
            x = v.takeIf { it.isFinite() } ?: x
            if (v.isFinite()) { dx = 0.0; tPrev = t }
            return if (v.isFinite()) x else v
        }
        // A repeated timestamp counts as 1 ms, and gaps longer than 0.5 s count as 0.5 s.
        val dt = (t - tPrev).coerceIn(1e-3, 0.5)
        tPrev = t
        val dxRaw = (v - x) / dt
        dx += oneEuroAlpha(dCutoff, dt) * (dxRaw - dx)
        // With minCutoff 1, beta 0.5 and a speed of 4 units/s, the cutoff is 3 Hz.
        val cutoff = minCutoff + beta * abs(dx)
        x += oneEuroAlpha(cutoff, dt) * (v - x)
        return x
    }
}
