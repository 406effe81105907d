/*
 * Builds short mono sample buffers at 48000 samples per second, computing each sample from t =
 * index / 48000. Single sounds (drum hits, tones, melody, click) are shaped by env, a linear
 * attack followed by exponential decay. The loop builders size a silent buffer from BPM and bar
 * count, then add freshly generated sounds into it at sample offsets through mixIn. Sums are never
 * clipped, so overlaps can exceed ±1. The object holds no fields, and a fixed Random seed yields
 * identical noise on every call.
 */
package com.dorviren.jointo

import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Kodla uretilen kisa muzik parcalari (48 kHz).
 *  - Ritim: kick/snare/hat looplari (BPM'e gore)
 *  - Bas, akorlar, basit melodi tonlari
 *  - Tik dizisi
 */
object MusicSynth {

    /**
     * The result ramps from 0 to 1 over a seconds, then decays with time constant d. For a=0.002
     * and d=0.16 it gives 1 at 2 ms and about 0.37 at 162 ms.
     */
    private fun env(t: Double, a: Double, d: Double): Double =
        if (t < a) t / a else exp(-(t - a) / d)

    // Davul sesleri
    fun kick(sec: Double = 0.45): FloatArray {
        // The length truncates, so 0.45 s gives 21600 samples.
        val n = (sec * 48000).toInt()
        return FloatArray(n) {
            // The phase derivative is 45 + 110·e^(−t/0.04) Hz, so the pitch starts near 155 Hz and
            // glides toward 45 Hz.
            val t = it.toDouble() / 48000
            // asagi kayan sinus
            val ph = 2.0 * PI * (45 * t + 4.4 * (1 - exp(-t / 0.04)))
            (sin(ph) * env(t, 0.002, 0.16) * 0.95).toFloat()
        }
    }

    fun snare(sec: Double = 0.3, seed: Int = 7): FloatArray {
        val r = Random(seed.toLong())
        val n = (sec * 48000).toInt()
        return FloatArray(n) {
            val t = it.toDouble() / 48000
            // The noise decays with 70 ms and the 190 Hz body with 50 ms, so the summed peak stays
            // near 1.0.
            val noise = (r.nextDouble() * 2 - 1) * 0.6 * env(t, 0.001, 0.07)
            val body = sin(2 * PI * 190.0 * t) * 0.4 * env(t, 0.001, 0.05)
            (noise + body).toFloat()
        }
    }

    fun hat(sec: Double = 0.08, seed: Int = 3): FloatArray {
        val r = Random(seed.toLong())
        val n = (sec * 48000).toInt()
        // FloatArray runs the initializer in index order, so prev carries the last noise value and
        // the first difference subtracts 0.
        var prev = 0.0
        return FloatArray(n) {
            val t = it.toDouble() / 48000
            val noise = r.nextDouble() * 2 - 1
            val hp = noise - prev // yuksek geciren (metalik)
            prev = noise
            (hp * 0.35 * env(t, 0.0005, 0.02)).toFloat()
        }
    }

    fun clap(sec: Double = 0.25, seed: Int = 11): FloatArray {
        val r = Random(seed.toLong())
        val n = (sec * 48000).toInt()
        return FloatArray(n) {
            // The three envelopes are summed rather than maxed. Where the 12 ms and 24 ms bursts
            // overlap the first one, the gain rises above 1.
            val t = it.toDouble() / 48000
            // 3 kisa atak + kuyruk
            val e = listOf(0.0, 0.012, 0.024).sumOf { off ->
                if (t >= off) env(t - off, 0.0005, if (off == 0.024) 0.06 else 0.008) else 0.0
            }
            ((r.nextDouble() * 2 - 1) * 0.5 * e).toFloat()
        }
    }

    // Sinus ton, sureye gore sonumlenen zarf
    fun tone(freq: Double, sec: Double, amp: Double = 0.4): FloatArray {
        // The decay constant scales with length, so at the end the envelope is about e^−2.5 ≈ 0.08
        // for any sec.
        val n = (sec * 48000).toInt()
        return FloatArray(n) {
            val t = it.toDouble() / 48000
            (sin(2 * PI * freq * t) * amp * env(t, 0.005, sec / 2.5)).toFloat()
        }
    }

    // Sesleri karistirip tek buffere yaz (zaman ofsetli, tasan ornekler atlanir)
    fun mixIn(dst: FloatArray, src: FloatArray, at: Int, gain: Float = 1f) {
        // Indices outside dst, negative or past the end, are dropped, so src may start before 0 or
        // run off the end. Samples add to whatever is already there.
        for (i in src.indices) {
            val j = at + i
            if (j in dst.indices) dst[j] += src[i] * gain
        }
    }

    // Looplar: bpm'e gore, bar basina 4 vurus.
    fun drumLoop(bpm: Double, bars: Int = 1): FloatArray {
        val beat = 60.0 / bpm
        // At 120 BPM a beat is 0.5 s, and one bar is 96000 samples.
        val total = (bars * 4 * beat * 48000).roundToLong().toInt()
        val out = FloatArray(total)
        for (b in 0 until bars * 4) {
            // Each onset is rounded from absolute time, so rounding never accumulates across
            // beats.
            val at = (b * beat * 48000).roundToLong().toInt()
            // kick 1. ve 3. vuruslar, snare 2. ve 4.
            if (b % 4 == 0 || b % 4 == 2) mixIn(out, kick(), at)
            else mixIn(out, snare(), at, 0.8f)
            mixIn(out, hat(), at, 0.7f)
            // The off-beat offset truncates instead of rounding, and seed=b gives each one
            // different noise.
            mixIn(out, hat(seed = b), at + (beat / 2 * 48000).toInt(), 0.5f) // offbeat
        }
        return out
    }

    fun bassLoop(bpm: Double, bars: Int = 2): FloatArray {
        val beat = 60.0 / bpm
        val total = (bars * 4 * beat * 48000).roundToLong().toInt()
        val out = FloatArray(total)
        // kok notalar (her vurusta)
        val notes = doubleArrayOf(55.0, 55.0, 65.41, 73.42, 49.0, 49.0, 61.74, 65.41)
        // The note index wraps every 8 beats, so the pattern repeats every two bars.
        for (b in 0 until bars * 4) {
            val at = (b * beat * 48000).roundToLong().toInt()
            // Each note lasts 95% of a beat, leaving a short gap before the next onset.
            val tone = tone(notes[b % notes.size], beat * 0.95, 0.45)
            mixIn(out, tone, at)
        }
        return out
    }

    /** Akor pad: bir bar boyunca yumusak akor (3 nota). */
    fun chordLoop(bpm: Double, bars: Int = 2): FloatArray {
        // A bar is four beats: 240/120 gives 2 s, or 96000 samples.
        val bar = 240.0 / bpm
        val total = (bars * bar * 48000).roundToLong().toInt()
        val out = FloatArray(total)
        val chords = listOf(
            doubleArrayOf(220.0, 277.18, 329.63),  // Am
            doubleArrayOf(196.0, 246.94, 293.66),  // G
        )
        for (b in 0 until bars) {
            val ch = chords[b % 2]
            // Three notes at 0.16 sum to at most 0.48, and the two chords alternate by bar parity.
            ch.forEach { f -> mixIn(out, tone(f, bar, 0.16), (b * bar * 48000).roundToLong().toInt()) }
        }
        return out
    }

    /** Basit melodi: 8 notalik dizi, hafif vibrato ile. */
    fun melody(sec: Double): FloatArray {
        val scale = doubleArrayOf(440.0, 493.88, 523.25, 587.33, 523.25, 493.88, 440.0, 392.0)
        val n = (sec * 48000).toInt()
        var ph = 0.0
        // faz ornekler boyunca birikir (nota gecislerinde kesinti olmaz)
        return FloatArray(n) {
            val t = it.toDouble() / 48000
            // With sec=4, each of the 8 notes lasts 0.5 s, and the clamp keeps rounding at the
            // very end on index 7.
            val idx = (t / sec * scale.size).toInt().coerceAtMost(scale.size - 1)
            val freq = scale[idx]
            val vib = 1 + 0.006 * sin(2 * PI * 5.5 * t)
            ph += 2 * PI * freq * vib / 48000
            // local runs 0..1 within the current note. Gain rises over the first 1/12 and falls
            // over the last 1/6, so local 0.9 gives 0.6.
            val local = (t * scale.size / sec) % 1.0
            val e = minOf(1.0, local * 12).let { a -> minOf(a, (1 - local) * 6) }
            (sin(ph) * 0.3 * e + sin(2 * ph) * 0.06).toFloat()
        }
    }

    /** Tik dizisi: ilk `pulse` ornek dolu, gerisi sessiz. */
    fun click(len: Int, pulse: Int = 24): FloatArray {
        val a = FloatArray(len)
        // If pulse ≥ len the whole array is 0.9, and if pulse ≤ 0 it is silent.
        for (i in 0 until len) a[i] = if (i < pulse) 0.9f else 0f
        return a
    }

    /**
     * The same array is passed twice to MusicWav.write.
     */
    fun writeMono(f: File, x: FloatArray) = MusicWav.write(f, x, x)
}
