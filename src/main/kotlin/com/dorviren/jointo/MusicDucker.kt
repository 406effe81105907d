package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max

/**
 * Sidechain ducker: lowers l/r in place while the key signal is loud.
 * The envelope is kept across calls.
 */
class MusicDucker {
    /**
     * The envelope persists between calls, so ducking stays continuous across audio blocks.
     */
    private var env = 0f

    /**
     * Apply ducking to l/r in place. key* is the signal driving the duck.
     * amount 0..1 (0 = none); release in seconds at 48 kHz; attack is fixed-fast.
     */
    fun process(l: FloatArray, r: FloatArray, n: Int, keyL: FloatArray, keyR: FloatArray, amount: Float, release: Float) {
        // Fixed attack time constant of 24 samples.
        val attack = exp(-1.0 / 24.0).toFloat()
        // Release is floored at 0.02 s, which is 960 samples.
        val relStep = exp(-1.0 / (release.coerceAtLeast(0.02f) * MUSIC_SR)).toFloat()
        for (i in 0 until n) {
            val key = max(abs(keyL[i]), abs(keyR[i]))
            env = if (key > env) attack * env + (1 - attack) * key else relStep * env
            // Map the envelope to a duck depth: none under 0.01 (-40 dB), full from 0.1 (-20 dB).
            val duck = if (env < 0.01f) 0f else ((20f * log10(env) + 40f) / 20f).coerceIn(0f, 1f)
            // Example: env 0.0316 (-30 dB) gives duck 0.5, so amount 1 halves the gain.
            val g = 1f - amount * duck
            l[i] *= g; r[i] *= g
        }
    }
}
