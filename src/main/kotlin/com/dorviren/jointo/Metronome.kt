/*
 * Computes where metronome clicks fall on a recording timeline and mixes synthesized clicks into
 * interleaved audio buffers. clicks() walks beat indices from just before the requested range and
 * turns each one into a frame offset from origin. render() widens that range backwards by one
 * click length, so clicks that began earlier still finish here, and adds clickSample() output to
 * every channel. The tempo and metre are mutable properties read on every call, so changing bpm
 * moves all later click positions.
 */
package com.dorviren.jointo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Metronom: ölçünün ilk vuruşunda vurgulu, diğer vuruşlarda zayıf tıklar üretir.
 * Tıklar [origin] çerçevesine göre kayıt zaman çizelgesine sabitlenir.
 */
class Metronome(
        var bpm: Double = 120.0,
        var beatsPerBar: Int = 4,
        var beatUnit: Int = 4,
        var accent: Boolean = true,
        var volume: Float = 0.7f,
) {
    /**
     * Example: at 48000 Hz and 120 bpm a beat is 24000 frames, and a 4-beat bar is 96000.
     */
    fun framesPerBeat(sampleRate: Int) = sampleRate * 60.0 / bpm
    fun framesPerBar(sampleRate: Int) = framesPerBeat(sampleRate) * beatsPerBar

    /**
     * Each beat is rounded from k times the fractional spacing rather than by summing rounded
     * spacings, so rounding error never accumulates across beats.
     */
    private fun beatFrame(k: Long, sr: Int, origin: Long) = origin + (k * framesPerBeat(sr)).roundToLong()

    /** [from, to) aralığındaki tıkları hesaplar. */
    fun clicks(sampleRate: Int, from: Long, to: Long, origin: Long = 0L): List<Click> {
        val fpb = framesPerBeat(sampleRate)
        // Floor gives a negative k for ranges before origin, and starting one beat earlier keeps
        // rounding from skipping the first beat at or after from.
        var k = Math.floor((from - origin) / fpb).toLong() - 1
        val out = ArrayList<Click>()
        while (true) {
            val f = beatFrame(k, sampleRate, origin)
            if (f >= to) break
            if (f >= from) {
                // floorDiv and floorMod keep negative beats consistent: with k = -1 and 4 beats
                // per bar, the click is bar -1, beat 3.
                val bar = Math.floorDiv(k, beatsPerBar.toLong()).toInt()
                val beat = Math.floorMod(k, beatsPerBar.toLong()).toInt()
                out.add(Click(f, bar, beat, accent && beat == 0))
            }
            k++
        }
        return out
    }

    /** Tek bir tıkın örneği: sinüs, üstel sönüm. */
    fun clickSample(n: Int, accent: Boolean, sampleRate: Int): Float {
        val len = clickLength(sampleRate)
        if (n !in 0 until len) return 0f
        val t = n.toDouble() / sampleRate
        val freq = if (accent) 1760.0 else 1320.0
        // Accented clicks use full volume and weak ones 60%. The attack ramp reaches 1 after 38.4
        // samples at 48000 Hz, then the level decays with an 8 ms time constant.
        val env =
                (if (accent) volume else volume * 0.6f) *
                        min(1.0, n / (sampleRate * 0.0008)) * // 0.8 ms atak
                        Math.exp(-t / 0.008)
        return (env * Math.sin(2 * Math.PI * freq * t)).toFloat()
    }

    /**
     * 35 ms of audio, for example 1680 frames at 48000 Hz.
     */
    fun clickLength(sampleRate: Int) = (sampleRate * 0.035).toInt()

    /** Aralıktaki tıkları interleaved buffer'a **ekler**. */
    fun render(
            out: FloatArray,
            frames: Int,
            channels: Int,
            startFrame: Long,
            sampleRate: Int,
            origin: Long = 0L,
    ): List<Click> {
        val len = clickLength(sampleRate)
        // Starting len frames early picks up clicks that began in a previous buffer but whose tail
        // still overlaps this one.
        val cs = clicks(sampleRate, startFrame - len, startFrame + frames, origin)
        for (c in cs) {
            val from = max(0L, c.frame - startFrame).toInt()
            // Clamps the click to the buffer. A click at startFrame - 100 with len 1680 fills
            // indices 0 until 1580.
            val to = min(frames.toLong(), c.frame + len - startFrame).toInt()
            for (i in from until to) {
                val s = clickSample((startFrame + i - c.frame).toInt(), c.accent, sampleRate)
                // Samples are added, not assigned, so the caller must clear the buffer first if it
                // wants only clicks.
                for (ch in 0 until channels) out[i * channels + ch] += s
            }
        }
        // Tails carried over from earlier buffers are dropped, so each click is reported only by
        // the call in which it starts.
        return cs.filter { it.frame >= startFrame } // sadece bu aralıkta başlayanlar
    }
}
