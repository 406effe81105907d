package com.dorviren.jointo

import java.util.Arrays
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * Lookahead peak limiter.
 *
 * Looking ahead 240 samples (5 ms at 48 kHz), the minimum gain needed is taken
 * from the peaks seen in the look window and smoothed; the delayed signal is
 * then multiplied by that gain.
 *
 * Thanks to the delay, the gain starts going down before the peak arrives,
 * so the peak passes without clipping.
 */
class MusicLimiter(
    @Volatile var ceilDb: Double = -1.0,
    @Volatile var truePeak: Boolean = true,
    /** Gain geri salınım zaman sabiti (sn). */
    private val releaseSec: Double = 0.12,
) {
    companion object {
        /** Bakış gecikmesi (örnek). 48kHz'de 5 ms. */
        const val LOOK = 240
        /**
         * The delay line wraps at DELAY, so each sample comes out 239 samples after it went in.
         */
        const val DELAY: Int = LOOK - 1          // gecikme hattının kullanılan uzunluğu
    }

    /**
     * The buffers are sized LOOK, but only the first DELAY slots are cycled.
     */
    private val dl = FloatArray(LOOK); private val dr = FloatArray(LOOK)
    private var dw = 0
    // monoton deque (kayan minimum): gereken kazanç ve örnek indeksi
    private val dq = FloatArray(LOOK + 1); private val di = LongArray(LOOK + 1)
    /**
     * h and t are running counters that only increase; slots are taken modulo dq.size.
     */
    private var h = 0L; private var t = 0L
    private val gcG = FloatArray(LOOK)    // kayan ortalama için son LOOK kazancın halkası
    private var hsum = 0.0
    private var gcIdx = 0; private var sIdx = 0L
    private var gs = 1.0f
    // true-peak ara değerlemesi için son 4 örnek (sol/sağ)
    private val pL = FloatArray(4); private val pR = FloatArray(4)

    /** Son bloktaki en büyük kazanç azaltımı (dB). */
    @Volatile var reductionDb = 0f
        private set

    /**
     * Filling the ring with 1.0 makes the first average exactly 1.0 (sum 240 / 240), so there is
     * no reduction at start.
     */
    init { Arrays.fill(gcG, 1.0f); hsum = LOOK.toDouble() }

    // Son 4 örnekten Catmull-Rom ara değerlemesiyle tepe tahmini
    private fun tp(h: FloatArray, v: Float): Float {
        // The history shifts even when truePeak is off, so turning it on mid-stream uses valid
        // samples.
        h[0] = h[1]; h[1] = h[2]; h[2] = h[3]; h[3] = v
        if (!truePeak) return Math.abs(v)
        var m = maxOf(Math.abs(h[1]), Math.abs(h[2]), Math.abs(v))
        val y0 = h[0]; val y1 = h[1]; val y2 = h[2]; val y3 = h[3]
        // This interpolates between h[1] and h[2] at 1/4, 1/2 and 3/4; the ends equal the samples
        // themselves.
        for (k in 1..3) {
            val t = k / 4f
            val r = 0.5f * ((2f * y1) + (-y0 + y2) * t +
                (2f * y0 - 5f * y1 + 4f * y2 - y3) * t * t +
                (-y0 + 3f * y1 - 3f * y2 + y3) * t * t * t)
            if (abs(r) > m) m = abs(r)
        }
        return m
    }

    fun process(l: FloatArray, r: FloatArray, n: Int) {
        // The default of -1 dB gives a linear ceiling of about 0.891.
        val ceil = 10.0.pow(ceilDb / 20.0).toFloat()
        // This assumes 48 kHz. With 0.12 s it is exp(-1/5760), about 0.999826.
        val aRel = exp(-1.0 / (releaseSec * MUSIC_SR)).toFloat()   // örnek başına bırakma katsayısı
        var blkMin = 1.0f
        for (i in 0 until n) {
            // Bu örneğin tepesi ve gereken kazanç
            val pkL = tp(pL, l[i]); val pkR = tp(pR, r[i])
            val pk = maxOf(pkL, pkR)
            // A peak of 1.2 against a ceiling of 0.891 needs a gain of about 0.743.
            val g = if (pk > ceil) ceil / pk else 1.0f

            // Kayan minimum: son LOOK örnekte gereken en düşük kazanç
            while (t > h && dq[((t - 1) % dq.size).toInt()] >= g) t--
            dq[(t % dq.size).toInt()] = g; di[(t % dq.size).toInt()] = sIdx; t++
            while (di[(h % dq.size).toInt()] <= sIdx - LOOK) h++
            val target = dq[(h % dq.size).toInt()]

            // Kayan ortalama ile yumuşatma
            hsum += (target - gcG[gcIdx]).toDouble()
            gcG[gcIdx] = target
            if (++gcIdx >= 240) { gcIdx = 0 }
            val sma = (hsum / 240.0).toFloat()
            gs = if (sma < gs) sma              // atak: hemen; bırakma: üstel
                 else aRel * gs + (1f - aRel) * sma
            // During release gs rises toward sma from below, so the min never lets the gain exceed
            // the averaged target.
            val g2 = minOf(gs, sma)
            if (g2 < blkMin) blkMin = g2

            // Gecikme hattı: gecikmiş örneğe kazanç uygulanır
            val ol = dl[dw]; val orr = dr[dw]
            dl[dw] = l[i]; dr[dw] = r[i]; dw++; if (dw >= DELAY) dw = 0
            // The hard clip keeps the output within the ceiling even if the smoothed gain lags
            // behind.
            l[i] = (ol * g2).coerceIn(-ceil, ceil)
            r[i] = (orr * g2).coerceIn(-ceil, ceil)
            sIdx++
        }
        // If nothing was reduced, or n is 0, blkMin stays 1.0 and this reports 0 dB.
        reductionDb = -(20.0 * kotlin.math.log10(blkMin.toDouble())).toFloat()
    }
}
