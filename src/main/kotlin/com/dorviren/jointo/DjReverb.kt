/*
 * For each sample, a quarter of the left-plus-right sum feeds, per channel, four parallel feedback
 * combs with a one-pole lowpass in their loops, then two allpass stages in series. The result
 * times wet is added to the dry signal. Left and right use different buffer lengths, so their
 * tails differ.
 */
package com.dorviren.jointo

/**
 * Geri beslemeli tarak süzgeçli Schroeder yankısı, ardından allpass'ler.
 * [amount] 0..1 hem geri beslemeyi (yankı süresi) hem ıslak seviyeyi
 * artırır. [on] kapalıyken girdi kesilir, kuyruk sönümlenerek sürer.
 */
class DjReverb {
    private class Comb(len: Int) {
        val buffer = FloatArray(len)
        var index = 0
        var filterState = 0f
    }

    private class AllpassFilter(len: Int) {
        val buffer = FloatArray(len)
        var index = 0
    }

    private val combsL = intArrayOf(1201, 1327, 1433, 1559).map { Comb(it) }
    private val combsR = intArrayOf(1224, 1350, 1456, 1582).map { Comb(it) }
    private val apsL = intArrayOf(241, 587).map { AllpassFilter(it) }
    private val apsR = intArrayOf(263, 611).map { AllpassFilter(it) }

    private fun processChannel(
        x: Float,
        combs: List<Comb>,
        aps: List<AllpassFilter>,
        fb: Float,
        damp: Float,
    ): Float {
        var sum = 0f
        for (c in combs) {
            val y = c.buffer[c.index]
            // Damping 0.3 lowpasses the recirculated signal, so high frequencies decay faster than
            // low ones.
            c.filterState = y * (1f - damp) + c.filterState * damp
            c.buffer[c.index] = x + c.filterState * fb
            c.index = (c.index + 1) % c.buffer.size
            sum += y
        }
        var v = sum
        for (a in aps) {
            val sd = a.buffer[a.index]
            // Allpass with coefficient 0.5: the output is the delayed value minus the input, and
            // the buffer takes the input plus half the delayed value.
            val y = -v + sd
            a.buffer[a.index] = v + sd * 0.5f
            a.index = (a.index + 1) % a.buffer.size
            v = y
        }
        return v
    }

    fun process(
        l: FloatArray, r: FloatArray, n: Int, on: Boolean, amount: Float,
    ) {
        // Amount 0 gives feedback 0.78 and wet 0.08; amount 1 gives feedback 0.94 and wet 0.30.
        val fb = 0.78f + 0.16f * amount
        val wet = 0.08f + 0.22f * amount
        for (i in 0 until n) {
            val x = if (on) (l[i] + r[i]) * 0.25f else 0f
            l[i] += processChannel(x, combsL, apsL, fb, 0.3f) * wet
            r[i] += processChannel(x, combsR, apsR, fb, 0.3f) * wet
        }
    }
}
