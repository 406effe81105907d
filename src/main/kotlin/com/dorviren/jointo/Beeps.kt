package com.dorviren.jointo

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Beep tonları. Harici dosya yok; doğrudan sentezleniyor (SourceDataLine,
 * daemon thread). Hata olursa sessizce yutulur (ses aygıtı yoksa uygulama etkilenmesin).
 */
internal object Beeps {
    /** Kısa, tek tonlu tik. */
    fun tick() = tone(doubleArrayOf(880.0), 0.15)

    /** İki tonlu, yükselen → "başla". */
    fun start() = tone(doubleArrayOf(988.0, 1319.0), 0.40)

    /** İki tonlu, alçalan → "tamam". */
    fun end() = tone(doubleArrayOf(1319.0, 784.0), 0.40)

    private fun tone(freqs: DoubleArray, dur: Double) {
        // Each call starts its own daemon thread, so beeps can overlap and never keep the JVM
        // running.
        Thread({
            runCatching {
                val sr = 44100f
                val n = (sr * dur).toInt()
                // The tone is split into equal segments, and leftover samples keep the last
                // frequency.
                val seg = n / freqs.size
                val pcm = ByteArray(n * 2) // 16-bit mono
                for (i in 0 until n) {
                    val t = i.toDouble() / sr
                    val f = freqs[minOf(i / maxOf(seg, 1), freqs.size - 1)]
                    // A 10 ms fade-in and a 40 ms fade-out keep the start and end from clicking.
                    val env = min(1.0, minOf(t / 0.01, (dur - t) / 0.04)).coerceAtLeast(0.0)
                    val v = (sin(2 * PI * f * t) * 0.5 * env * 32767).toInt()
                    // The low byte is written first, which matches the little-endian format below.
                    pcm[i * 2] = (v and 0xff).toByte()
                    pcm[i * 2 + 1] = (v shr 8).toByte()
                }
                val fmt = AudioFormat(sr, 16, 1, true, false)
                val line = AudioSystem.getSourceDataLine(fmt)
                line.open(fmt); line.start()
                line.write(pcm, 0, pcm.size)
                // drain blocks until all samples have played, so close does not cut the tone
                // short.
                line.drain(); line.close()
            }
        }, "jointo-beep").apply { isDaemon = true }.start()
    }
}  // BEEPS
