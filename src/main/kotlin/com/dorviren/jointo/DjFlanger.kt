/*
 * Flanges a stereo block in place. For each sample it reads both delay lines at a fractional
 * position behind writePos and interpolates linearly. It then writes the input plus the fed-back
 * delayed signal, and mixes the delayed signal with the dry one. A raised-cosine LFO sweeps the
 * delay, its phase persists across calls, and one cycle spans two beats.
 */
package com.dorviren.jointo

import kotlin.math.cos
import kotlin.math.floor

/**
 * Flanger: modüle edilmiş kısa gecikme (zaman-yayılımlı tarak süzgecin
 * süpürülmesi). [amount] karışım + geri besleme; [beatSec] LFO hızını
 * tempoya bağlar.
 */
class DjFlanger {
    private val size = 512
    private val leftBuf = FloatArray(size)
    private val rightBuf = FloatArray(size)
    private var writePos = 0
    private var phase = 0.0

    fun process(
        l: FloatArray, r: FloatArray, n: Int,
        on: Boolean, amount: Float, beatSec: Double,
    ) {
        if (!on) return
        val inc = 1.0 / (beatSec * 2 * DJ_SR) // çift vuruşta bir süpürme
        val mix = 0.35f + 0.4f * amount
        val fb = 0.3f + 0.4f * amount
        for (i in 0 until n) {
            // LFO 0.5ms..4ms gecikme arasında
            val lfo = 0.5 - 0.5 * cos(2.0 * Math.PI * phase)
            val delaySamples = (0.0005 + 0.0035 * lfo) * DJ_SR
            val readPos = writePos - delaySamples
            val r0 = floor(readPos).toInt()
            val frac = (readPos - r0).toFloat()
            // Wraps negative positions: writePos 10 with delay 22.5 gives readPos -12.5, r0 -13,
            // frac 0.5, a 499 and b 500.
            val a = ((r0 % size) + size) % size
            val b = (a + 1) % size
            val dl = leftBuf[a] + (leftBuf[b] - leftBuf[a]) * frac
            val dr = rightBuf[a] + (rightBuf[b] - rightBuf[a]) * frac
            leftBuf[writePos] = l[i] + dl * fb
            rightBuf[writePos] = r[i] + dr * fb
            // The dry signal is attenuated by half of mix; for example, amount 1 gives mix 0.75
            // and a dry level of 0.625.
            l[i] = l[i] * (1f - mix * 0.5f) + dl * mix
            r[i] = r[i] * (1f - mix * 0.5f) + dr * mix
            writePos = (writePos + 1) % size
            phase += inc
            if (phase >= 1.0) phase -= 1.0
        }
    }
}
