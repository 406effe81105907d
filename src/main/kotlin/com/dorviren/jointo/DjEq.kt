/*
 * Splits each channel into low, mid and high bands with two LR4 crossovers, scales each band and
 * sums them. Band gains come from knob positions and ramp linearly across a block from the
 * previous targets to the new ones, avoiding zipper noise. The rest block (above 250 Hz) is split
 * again at 2.5 kHz.
 */
package com.dorviren.jointo

import kotlin.math.pow

/** 3-band isolator EQ (crossover 250 Hz / 2.5 kHz, LR4) with smoothed kill. */
class DjEq {
    // LR4 = two cascaded Butterworth biquads per split.
    private val lp1a = DjBiquad().lp(250.0, SQ)
    private val lp1b = DjBiquad().lp(250.0, SQ)
    private val hp1a = DjBiquad().hp(250.0, SQ)
    private val hp1b = DjBiquad().hp(250.0, SQ)
    private val lp2a = DjBiquad().lp(2500.0, SQ)
    private val lp2b = DjBiquad().lp(2500.0, SQ)
    private val hp2a = DjBiquad().hp(2500.0, SQ)
    private val hp2b = DjBiquad().hp(2500.0, SQ)
    // all-pass at the upper crossover keeps the low band in phase with mid + high
    private val apLow = DjBiquad().ap(2500.0, SQ)

    /**
     * Targets from the previous block, used as the start of the next ramp.
     */
    private var gl = 1f; private var gm = 1f; private var gh = 1f  // smoothed gains

    companion object { private const val SQ = 0.7071067811865476
        /**
         * 0.5 is unity, 0.255 gives -20 dB, 1 gives +6 dB (about 2x), and 0.01 or below kills the
         * band outright.
         */
        fun knobGain(k: Float): Float = when {
            k <= 0.01f -> 0f
            k <= 0.5f -> 10f.pow((-40f * (0.5f - k) / 0.49f) / 20f)  // down to -40 dB
            else -> 10f.pow((6f * (k - 0.5f) / 0.5f) / 20f)           // +6 dB boost
        }
    }

    fun process(bl: FloatArray, br: FloatArray, n: Int, low: Float, mid: Float, high: Float) {
        val tl = knobGain(low); val tm = knobGain(mid); val th = knobGain(high)
        // Even at unity the samples run through the band filters, so filter state stays continuous
        // when a knob later moves.
        if (gl == 1f && gm == 1f && gh == 1f && tl == 1f && tm == 1f && th == 1f) {
            for (i in 0 until n) {
                bl[i] = band(bl[i], true, 1f, 1f, 1f); br[i] = band(br[i], false, 1f, 1f, 1f)
            }
            return
        }
        for (i in 0 until n) {
            // t runs from 1/n to 1, so the last sample reaches the target gain.
            val t = (i + 1f) / n
            val a1 = gl + (tl - gl) * t; val a2 = gm + (tm - gm) * t; val a3 = gh + (th - gh) * t
            bl[i] = band(bl[i], true, a1, a2, a3)
            br[i] = band(br[i], false, a1, a2, a3)
        }
        gl = tl; gm = tm; gh = th
    }

    private fun band(x: Float, left: Boolean, a1: Float, a2: Float, a3: Float): Float = if (left) {
        val low = apLow.l(lp1b.l(lp1a.l(x)))
        val rest = hp1b.l(hp1a.l(x))
        val mid = lp2b.l(lp2a.l(rest))
        val high = hp2b.l(hp2a.l(rest))
        low * a1 + mid * a2 + high * a3
    } else {
        val low = apLow.r(lp1b.r(lp1a.r(x)))
        val rest = hp1b.r(hp1a.r(x))
        val mid = lp2b.r(lp2a.r(rest))
        val high = hp2b.r(hp2a.r(rest))
        low * a1 + mid * a2 + high * a3
    }
}
