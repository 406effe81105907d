/*
 * Adds a stereo room reverb to sample buffers: a mono sum of the input feeds eight parallel damped
 * combs per side, then four serial allpasses. Filter state persists across calls, so blocks
 * continue one tail in order.
 */
package com.dorviren.jointo

/** Freeverb tipi hafif stereo oda (8 paralel tarak + 4 seri allpass / kulak). */
class Reverb {
    private class Comb(n: Int) { val b = FloatArray(n); var i = 0; var store = 0f }
    private class All(n: Int) { val b = FloatArray(n); var i = 0 }

    private val k = 1.08843537414966
    private val combsL = intArrayOf(1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617)
        .map { Comb((it * k).toInt()) }
    private val combsR = intArrayOf(1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617)
        .map { Comb(((it + 23) * k).toInt()) }
    private val allL = intArrayOf(556, 441, 341, 225).map { All((it * k).toInt()) }
    private val allR = intArrayOf(556, 441, 341, 225).map { All(((it + 23) * k).toInt()) }
    private val room = 0.84f
    private val damp = 0.25f

    private fun comb(c: Comb, x: Float): Float {
        val y = c.b[c.i]
        // One-pole low-pass in the feedback keeps a quarter of the previous value, so highs decay
        // faster.
        c.store = y * (1 - damp) + c.store * damp
        c.b[c.i] = x + c.store * room
        c.i = if (c.i + 1 >= c.b.size) 0 else c.i + 1
        return y
    }

    private fun all(a: All, x: Float): Float {
        val bo = a.b[a.i]
        val y = -x + bo
        a.b[a.i] = x + bo * 0.5f
        a.i = if (a.i + 1 >= a.b.size) 0 else a.i + 1
        return y
    }

    /** Yankıyı l/r tamponlarının üzerine yerinde ekler. */
    fun process(l: FloatArray, r: FloatArray, n: Int, mix: Float) {
        wet(l, r, l, r, n, mix)
    }

    /** Girişin yankısını outL/outR'ye ekler. */
    fun wet(inL: FloatArray, inR: FloatArray, outL: FloatArray, outR: FloatArray, n: Int, mix: Float) {
        for (i in 0 until n) {
            val inp = (inL[i] + inR[i]) * 0.015f
            var wl = 0f; for (c in combsL) wl += comb(c, inp)
            var wr = 0f; for (c in combsR) wr += comb(c, inp)
            for (a in allL) wl = all(a, wl)
            for (a in allR) wr = all(a, wr)
            // Output is added, not assigned. In process the input arrays are also the outputs, and
            // inL[i] is read before outL[i] changes.
            outL[i] += wl * mix * 1.4f
            outR[i] += wr * mix * 1.4f
        }
    }
}
