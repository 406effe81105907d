package com.dorviren.jointo.instruments

import org.json.JSONObject

/**
 * ADSR envelope.
 *
 * States: IDLE → ATTACK (linear ramp to 1) → DECAY (exponential glide to sustain) → SUSTAIN → RELEASE
 * (exponential decay to 0 → IDLE).
 */
class Adsr {
    var attack = 0.005f
    var decay = 0.2f
    var sustain = 0.7f
    var release = 0.3f

    var stage = IDLE
        private set
    var value = 0f
        private set

    private var rate = 0
    private var aInc = 0f
    private var dCoef = 0f
    private var rCoef = 0f

    val active: Boolean get() = stage != IDLE

    fun set(a: Float, d: Float, s: Float, r: Float) {
        attack = a; decay = d; sustain = s; release = r
        rate = 0 // force the coefficients to be recomputed on the next trigger or release
    }

    private fun prep(sr: Int) {
        if (rate == sr) return
        rate = sr
        // The floor of one sample keeps the step at most 1. For example, 0.005 s at 48000 Hz gives
        // 240 samples, a step of about 0.00417.
        aInc = 1f / maxOf(1f, attack * sr)
        dCoef = coef(decay, sr)
        rCoef = coef(release, sr)
    }

    /** Per-sample multiplier that decays to ~0.1% (≈ -60 dB) over `t` seconds. */
    private fun coef(t: Float, sr: Int): Float {
        // A zero time gives a coefficient of 0, so the stage reaches its target on the next
        // sample.
        if (t <= 0f) return 0f
        // 6.9078 is ln(1000), so coef^(t*sr) = 0.001. For example, 0.3 s at 48000 Hz spreads that
        // over 14400 samples.
        return kotlin.math.exp(-6.9078f / maxOf(1f, t * sr))
    }

    fun trigger(sr: Int, legato: Boolean = false) {
        prep(sr)
        // Legato overlap: keep riding the current level instead of re-attacking from zero.
        if (legato && stage in ATTACK..SUSTAIN) return
        // value is not reset, so a re-trigger during release ramps up from the current level
        // rather than from zero.
        stage = ATTACK
        if (attack <= 0f) {
            value = 1f
            stage = DECAY
        }
    }

    fun releaseNow(sr: Int) {
        prep(sr)
        if (stage != IDLE) stage = RELEASE
    }

    fun kill() { stage = IDLE; value = 0f }

    fun next(): Float {
        when (stage) {
            ATTACK -> {
                value += aInc
                if (value >= 1f) { value = 1f; stage = DECAY }
            }
            DECAY -> {
                value = sustain + (value - sustain) * dCoef
                // If sustain is at or above the current value, the gap is not positive and the
                // stage snaps to sustain at once.
                if (value - sustain < 1e-4f) { value = sustain; stage = SUSTAIN }
            }
            SUSTAIN -> value = sustain
            RELEASE -> {
                value *= rCoef
                if (value < 1e-4f) { value = 0f; stage = IDLE }
            }
        }
        return value
    }

    fun toJson(): JSONObject = JSONObject()
        .put("a", jf(attack)).put("d", jf(decay))
        .put("s", jf(sustain)).put("r", jf(release))

    fun load(o: JSONObject?) {
        if (o == null) return
        set(
            f(o, "a", attack), f(o, "d", decay),
            f(o, "s", sustain).coerceIn(0f, 1f), f(o, "r", release),
        )
    }

    private companion object {
        const val IDLE = 0
        const val ATTACK = 1
        const val DECAY = 2
        const val SUSTAIN = 3
        const val RELEASE = 4
    }
}
