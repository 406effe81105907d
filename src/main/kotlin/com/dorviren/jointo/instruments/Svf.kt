package com.dorviren.jointo.instruments

import kotlin.math.PI
import kotlin.math.tan

/**
 * Zero-delay-feedback state-variable filter (TPT topology). [process] is
 * allocation-free.
 */
class Svf {
    /** 0 = low-pass, 1 = high-pass, 2 = band-pass. */
    var mode = 0

    private var ic1 = 0f; private var ic2 = 0f
    private var stepCoeff = 0f; private var ic1Coeff = 0f; private var ic2Coeff = 0f; private var k = 2f

    /**
     * @param cutoffHz    cutoff Hz
     * @param resonance   0..1 resonance (0 = Butterworth, ~0.9 = strong peak)
     */
    fun set(cutoffHz: Float, resonance: Float, sr: Int) {
        // Kept below Nyquist so tan stays finite and positive.
        val fc = cutoffHz.coerceIn(10f, sr * 0.49f)
        val g = tan(PI * fc / sr).toFloat()        // pre-warped cutoff
        // Capping at 0.995 keeps k ≥ 0.01; resonance 0.5 gives k = 1.
        k = 2f - 2f * resonance.coerceIn(0f, 0.995f)
        stepCoeff = 1f / (1f + g * (g + k))
        ic1Coeff = g * stepCoeff; ic2Coeff = g * ic1Coeff
    }

    fun process(v0: Float): Float {
        val v3 = v0 - ic2
        val v1 = stepCoeff * ic1 + ic1Coeff * v3   // band-pass
        val v2 = ic2 + ic1Coeff * ic1 + ic2Coeff * v3  // low-pass
        // Trapezoidal integrator update: each state becomes 2*output minus the old state.
        ic1 = 2f * v1 - ic1; ic2 = 2f * v2 - ic2
        return when (mode) {
            1 -> v0 - k * v1 - v2
            2 -> v1
            else -> v2
        }
    }

    fun clear() { ic1 = 0f; ic2 = 0f }
}
