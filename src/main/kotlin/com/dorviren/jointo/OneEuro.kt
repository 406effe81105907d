package com.dorviren.jointo

import kotlin.math.abs
import kotlin.ranges.coerceIn

/** 1-Euro low-pass filter: strong smoothing at rest whose cutoff rises with the signal's speed,
 *  so fast movements stay lag-free. */
class OneEuro(private val minCutoff: Float = 1.5f, private val beta: Float = 15f, private val dCutoff: Float = 1f) {
    private var x = Float.NaN; private var dx = 0f; private var tPrev = 0L
    fun reset() { x = Float.NaN; dx = 0f }
    fun filter(v: Float, tNanos: Long): Float {
        // The first sample after a reset seeds the state and is returned unfiltered.
        if (x.isNaN()) { x = v; dx = 0f; tPrev = tNanos; return v }
        // Clamping dt keeps repeated or backwards timestamps from dividing by zero and limits how
        // much a long gap counts.
        val dt = ((tNanos - tPrev) / 1e9f).coerceIn(0.001f, 0.5f)
        tPrev = tNanos
        val d = (v - x) / dt
        dx += alpha(dCutoff, dt) * (d - dx)
        val cutoff = minCutoff + beta * abs(dx)
        x += alpha(cutoff, dt) * (v - x)
        return x
    }
    private fun alpha(cutoff: Float, dt: Float): Float {
        val tau = 1f / (2f * kotlin.math.PI.toFloat() * cutoff)
        return 1f / (1f + tau / dt)
    }
}
