package com.dorviren.jointo

class DjRoll {
    private val buf = Array(2) { FloatArray(88200) } // up to 2 s per channel at 44.1 kHz
    private var len = 0
    private var filled = 0
    private var rp = 0
    private var active = false

    fun process(l: FloatArray, r: FloatArray, n: Int, on: Boolean, amount: Float, beatSec: Double) {
        // Any off block ends the roll, so the next on block recaptures fresh audio.
        if (!on) {
            active = false
            return
        }
        if (!active) {
            // fixed roll length from amount: 1/8 → 1/4 → 1/2 → 1 beat
            val beats = when {
                amount < 0.25f -> 0.125
                amount < 0.5f -> 0.25
                amount < 0.75f -> 0.5
                else -> 1.0
            }
            // For example, beatSec 0.5 at 1/4 beat gives 5512 samples. The length is clamped to
            // 256..88200 so the fade fits and capture stays inside the buffer.
            len = (beatSec * beats * DJ_SR).toInt().coerceIn(256, buf[0].size)
            filled = 0
            rp = 0
            active = true
        }
        for (i in 0 until n) {
            if (filled < len) {
                // capturing: pass through while filling buffer
                buf[0][filled] = l[i]; buf[1][filled] = r[i]; filled++
            } else {
                // short linear fade at loop seam for click control
                val edge = minOf(rp, len - 1 - rp)
                // Gain ramps over 64 samples at both loop ends, so the first and last samples play
                // silent.
                val g = if (edge < 64) edge / 64f else 1f
                l[i] = buf[0][rp] * g; r[i] = buf[1][rp] * g
                rp = (rp + 1) % len
            }
        }
    }
}
