/*
 * Streams audio through pitch detection: feed writes samples into a ring, and once the ring is
 * full, every hop frames analyse unrolls it and passes it to Tuner.detect. A median of the last
 * three detected frequencies becomes a Reading.
 */
package com.dorviren.jointo

/**
 * Frame-by-frame pitch tracker: buffers pushed samples in a ring of [window]
 * frames and analyses it every [hop] frames, smoothing over the last few
 * detections with a median.
 */
class TunerSession(
    val sampleRate: Double,
    var a4: Double = 440.0,
    val window: Int = 4096,
    val hop: Int = 1024,
) {
    private val ring = FloatArray(window); private var pos = 0; private var filled = 0
    private val lin = FloatArray(window); private var sinceLast = 0
    private val recent = ArrayDeque<Double>()

    @Volatile
    var latest: Tuner.Reading? = null
        private set

    @Synchronized
    fun feed(
        samples: FloatArray,
        frames: Int = samples.size,
        stride: Int = 1,
        start: Int = 0,
    ): Tuner.Reading? {
        var out: Tuner.Reading? = null
        for (i in 0 until frames) {
            // With stride 2 and start 1, every second sample from index 1 is taken, as from
            // interleaved channels.
            ring[pos] = samples[start + i * stride]; pos = (pos + 1) % window
            if (filled < window) filled++
            sinceLast++
            if (sinceLast < hop || filled < window) continue
            sinceLast = 0
            // Keeps the last successful reading of this call when a later analysis finds nothing.
            out = analyse() ?: out
        }
        return out
    }

    private fun analyse(): Tuner.Reading? {
        // Unroll the ring into chronological order.
        ring.copyInto(lin, 0, pos, window)
        ring.copyInto(lin, window - pos, 0, pos)
        val p = Tuner.detect(lin, sampleRate)
        if (p == null) {
            // A failed detection empties the median history, so stale pitches never bias the next
            // note.
            recent.clear(); latest = null; return null
        }
        recent.addLast(p.hz); while (recent.size > 3) recent.removeFirst()
        // With two values, index 1 picks the larger.
        val med = recent.sorted()[recent.size / 2]
        val r = Tuner.reading(med, a4, p.clarity); latest = r
        return r
    }

    @Synchronized
    fun reset() {
        filled = 0; sinceLast = 0; pos = 0; recent.clear(); latest = null; ring.fill(0f)
    }
}
