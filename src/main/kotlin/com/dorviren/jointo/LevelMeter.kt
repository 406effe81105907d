/*
 * Turns interleaved sample blocks into per-channel meter readings: each process call reads the
 * mapped source channels and updates the public peak, rms, hold and clip arrays that callers read
 * afterwards. Clip flags stay set until resetClip.
 */
package com.dorviren.jointo

/** Pure DSP: per-channel peak/RMS with decay, returned values are linear. */
class LevelMeter(val channels: Int, val sampleRate: Int, val holdMs: Int = 1500) {
    val peak = FloatArray(channels)
    val rms = FloatArray(channels)
    val hold = FloatArray(channels)   // held peak value
    private val holdLeft = IntArray(channels)
    val clip = BooleanArray(channels)

    fun process(block: FloatArray, frames: Int, stride: Int, map: List<Int>) {
        // Block-length decay with a 0.3 s time constant, e.g. 480 frames at 48000 Hz gives
        // exp(-480/14400) ≈ 0.967.
        val decay = kotlin.math.exp(-frames.toDouble() / (sampleRate * 0.30)).toFloat()
        for ((m, src) in map.withIndex()) {
            if (m >= channels) break
            var pk = 0f; var sq = 0.0
            for (i in 0 until frames) {
                val v = block[i * stride + src]
                val a = kotlin.math.abs(v); if (a > pk) pk = a
                sq += v.toDouble() * v
            }
            peak[m] = maxOf(pk, peak[m] * decay)
            // With zero frames the divisor is clamped to 1, so rms becomes 0.
            rms[m] = kotlin.math.sqrt(sq / kotlin.math.max(1, frames)).toFloat()
            // Hold lasts holdMs converted to frames (1500 ms at 48000 Hz is 72000); once spent,
            // hold falls back to the decaying peak.
            if (pk >= hold[m]) { hold[m] = pk; holdLeft[m] = sampleRate * holdMs / 1000 }
            else { holdLeft[m] -= frames; if (holdLeft[m] <= 0) hold[m] = peak[m] }
            if (pk >= 0.999f) clip[m] = true
        }
    }
    fun resetClip() = clip.fill(false)

    companion object {
        fun db(x: Float): Double = if (x <= 1e-6f) -120.0 else 20.0 * kotlin.math.log10(x.toDouble())
        /** Map linear 0..1 to a 0..1 meter position over -60..0 dB. */
        fun meterPos(x: Float): Float = ((db(x) + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
    }
}
