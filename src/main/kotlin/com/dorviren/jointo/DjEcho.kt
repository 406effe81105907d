/*
 * Ping-pong stereo echo over a 4-second ring buffer; each side's repeat is fed into the other.
 */
package com.dorviren.jointo

class DjEcho {
    private val size = 4 * DJ_SR        // 4 s ring
    private val bl = FloatArray(size); private val br = FloatArray(size)
    private var w = 0

    fun process(l: FloatArray, r: FloatArray, n: Int, on: Boolean, amount: Float, beatSec: Double) {
        // Delay is half a beat, so a 0.469 s beat gives 10341 frames.
        val d = (beatSec * 0.5 * DJ_SR).toInt().coerceIn(64, size - 1)
        val fb = 0.25f + 0.45f * amount
        val wet = 0.15f + 0.6f * amount
        for (i in 0 until n) {
            val ri = ((w - d) + size) % size
            val yl = bl[ri]; val yr = br[ri]
            // When off, input is not written, but existing repeats still decay and mix in.
            bl[w] = (if (on) l[i] else 0f) + yr * fb   // cross-feedback → ping-pong
            br[w] = (if (on) r[i] else 0f) + yl * fb
            l[i] += yl * wet; r[i] += yr * wet
            w = (w + 1) % size
        }
    }
}
