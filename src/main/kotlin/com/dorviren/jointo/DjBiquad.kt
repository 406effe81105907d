/*
 * Implements a second-order IIR filter in Direct Form I, with RBJ cookbook designs for its
 * coefficients. Each design method works out raw coefficients from frequency, Q and gain, then
 * passes them through set, which divides by a0 so the per-sample equations run with a0 = 1. The
 * left and right channels keep separate two-sample input and output histories, so one instance can
 * filter a stereo pair with the same coefficients. Coefficients can change between samples without
 * clearing that history; reset clears it.
 */
package com.dorviren.jointo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Biquad + RBJ cookbook filtreleri (Direct Form I), sol/sağ kanal için ayrı hafıza. */
internal class DjBiquad {
    var b0 = 1.0; var b1 = 0.0; var b2 = 0.0; var a1 = 0.0; var a2 = 0.0
    private var l1 = 0.0; private var l2 = 0.0; private var lo1 = 0.0; private var lo2 = 0.0
    private var r1 = 0.0; private var r2 = 0.0; private var ro1 = 0.0; private var ro2 = 0.0

    /**
     * Normalises by na0, so set(2, 0, 0, 2, 0, 0) gives b0 = 1 and zeros elsewhere, a plain
     * passthrough.
     */
    fun set(nb0: Double, nb1: Double, nb2: Double, na0: Double, na1: Double, na2: Double) = apply {
        b0 = nb0 / na0; b1 = nb1 / na0; b2 = nb2 / na0
        a1 = na1 / na0; a2 = na2 / na0
    }

    /** RBJ low-pass. */
    fun lp(f: Double, q: Double, sr: Int = DJ_SR) = run {
        // For f = sr/4, w = π/2 and c = 0, so the numerator becomes 0.5, 1, 0.5.
        val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        set((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + al, -2 * c, 1 - al)
    }
    fun hp(f: Double, q: Double, sr: Int = DJ_SR) = run {
        val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        set((1 + c) / 2, -(1 + c), (1 + c) / 2, 1 + al, -2 * c, 1 - al)
    }
    /** 2. derece all-pass. */
    fun ap(f: Double, q: Double, sr: Int = DJ_SR) = run {
        val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        set(1 - al, -2 * c, 1 + al, 1 + al, -2 * c, 1 - al)
    }
    /** High-shelf; `db` kazanç (dB). */
    fun highShelf(f: Double, db: Double, q: Double, sr: Int): DjBiquad {
        // A is the square root of the linear gain: db = 6 gives A ≈ 1.413 and A² ≈ 1.995.
        val a = 10.0.pow(db / 40.0); val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        val sa = 2 * sqrt(a) * al
        return set(a * ((a + 1) + (a - 1) * c + sa), -2 * a * ((a - 1) + (a + 1) * c),
            a * ((a + 1) + (a - 1) * c - sa), (a + 1) - (a - 1) * c + sa, 2 * ((a - 1) - (a + 1) * c),
            (a + 1) - (a - 1) * c - sa)
    }

    /** Low-shelf; `db` kazanç (dB). */
    private fun lowShelf(f: Double, db: Double, q: Double, sr: Int): DjBiquad {
        val a = 10.0.pow(db / 40.0); val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        val sa = 2 * sqrt(a) * al
        return set(a * ((a + 1) - (a - 1) * c + sa), 2 * a * ((a - 1) - (a + 1) * c),
            a * ((a + 1) - (a - 1) * c - sa), (a + 1) + (a - 1) * c + sa, -2 * ((a - 1) + (a + 1) * c),
            (a + 1) + (a - 1) * c - sa)
    }
    /** Peaking EQ; `db` kazanç (dB). */
    private fun peak(f: Double, db: Double, q: Double, sr: Int): DjBiquad {
        val a = 10.0.pow(db / 40.0); val w = 2.0 * PI * f / sr; val c = cos(w); val al = sin(w) / (2 * q)
        // With db = 0, A = 1, so the numerator equals the denominator and the filter passes its
        // input unchanged.
        return set(1 + al * a, -2 * c, 1 - al * a, 1 + al / a, -2 * c, 1 - al / a)
    }

    // ── Müzik motoru ([Bq], [Biquad]): tek kanal, sol hafızayla, MUSIC_SR'de ──

    /** Already normalised coefficients (a0 = 1), e.g. fixed 48 kHz K-weighting stages. */
    fun coef(nb0: Double, nb1: Double, nb2: Double, na1: Double, na2: Double) = set(nb0, nb1, nb2, 1.0, na1, na2)

    /** Filter `type` 0 = low shelf, 1 = peak, 2 = high shelf at MUSIC_SR; `db` gain in dB. */
    fun set(type: Int, f: Double, db: Float, q: Double): DjBiquad = when (type) {
        // Any type outside 0..2 throws rather than leaving the old coefficients in place.
        0 -> lowShelf(f, db.toDouble(), q, MUSIC_SR)
        1 -> peak(f, db.toDouble(), q, MUSIC_SR)
        2 -> highShelf(f, db.toDouble(), q, MUSIC_SR)
        else -> throw IllegalArgumentException("filter type $type")
    }

    /** Butterworth (Q = 1/√2) high-pass when `high`, else low-pass, at MUSIC_SR. */
    fun set(high: Boolean, f: Double): DjBiquad =
        if (high) hp(f, BUTTERWORTH_Q, MUSIC_SR) else lp(f, BUTTERWORTH_Q, MUSIC_SR)

    /**
     * Uses only the left-channel history, so mono use and l() share one state.
     */
    fun run(x: Float): Float = l(x)
    /**
     * Updates the same left history as l(), but at double precision, so it should not be mixed
     * with l() on one instance.
     */
    fun runD(x: Double): Double { val y = b0 * x + b1 * l1 + b2 * l2 - a1 * lo1 - a2 * lo2; l2 = l1; l1 = x; lo2 = lo1; lo1 = y; return y }

    fun reset() { l1 = 0.0; l2 = 0.0; lo1 = 0.0; lo2 = 0.0; r1 = 0.0; r2 = 0.0; ro1 = 0.0; ro2 = 0.0 }

    fun l(x: Float): Float { val y = b0 * x + b1 * l1 + b2 * l2 - a1 * lo1 - a2 * lo2; l2 = l1; l1 = x.toDouble(); lo2 = lo1; lo1 = y; return y.toFloat() }
    fun r(x: Float): Float { val y = b0 * x + b1 * r1 + b2 * r2 - a1 * ro1 - a2 * ro2; r2 = r1; r1 = x.toDouble(); ro2 = ro1; ro1 = y; return y.toFloat() }

    /**
     * Filters both buffers in place over the first n samples and keeps each channel's history
     * across calls.
     */
    fun process(bl: FloatArray, br: FloatArray, n: Int) {
        for (k in 0 until n) { bl[k] = l(bl[k]); br[k] = r(br[k]) }
    }

    private companion object {
        /**
         * Equal to 1/√2, which gives the maximally flat Butterworth response.
         */
        const val BUTTERWORTH_Q = 0.7071067811865476
    }
}
