/*
 * Measures output-to-input audio delay. signal builds a seeded ±0.5 burst. measureLive plays it
 * after a silent lead on a stereo 16-bit line while recording the first selected input channel.
 * estimate finds the lag with the best normalized cross-correlation and refines it with a
 * parabola. measureLive subtracts the lead from that lag, and null means no confident match
 * anywhere.
 */
package com.dorviren.jointo

import java.util.Random
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Çıkış→giriş gecikmesini ölçme prob'u (pür matematik; donanım döngüsü altta).
 */
object LatencyProbe {

    /** Kısa (~80 ms) deterministik rastgele ±0.5 "işaret".
     *  Korelasyon zirvesi keskin olsun diye; kenarlar doğrusal olarak yumuşatılır. */
    fun signal(sampleRate: Int, seed: Long = 1241609984L, ms: Int = 80): FloatArray {
        // At 48000 Hz and 80 ms this gives 3840 samples.
        val n = sampleRate * ms / 1000
        val rnd = Random(seed)
        val r = DoubleArray(n) { if (rnd.nextBoolean()) 1.0 else -1.0 }
        // doğrusal kenar rampalı dikdörtgen zarf
        val fade = n / 20
        return FloatArray(n) {
            // The envelope rises linearly from 0 at each end to 1 after fade samples, e.g. 192
            // samples for n = 3840.
            val env = minOf(1.0, minOf(it, n - 1 - it).toDouble() / fade)
            ((if (r[it] > 0) 0.5 else -0.5) * env).toFloat()
        }
    }

    data class Estimate(val frames: Double, val ms: Double, val confidence: Double)

    /**
     * [played] [recorded] içinde süpürülen en iyi başlangıcı normalleştirilmiş çapraz
     * korelasyonla arar, parabolle alt örnek isabeti. [confidence] 0..1: 0.3 altı
     * "işaret bulunamadı".
     */
    fun estimate(played: FloatArray, recorded: FloatArray, sampleRate: Int, maxMs: Int = 600): Estimate? {
        /**
         * The lag is capped both by how far played can slide inside recorded and by maxMs; at
         * 48000 Hz and 600 ms that cap is 28800.
         */
        val maxLag = minOf(recorded.size - played.size, sampleRate * maxMs / 1000)
        if (maxLag <= 1) return null
        var ep = 0.0
        for (v in played) ep += v.toDouble() * v
        // her pencerenin enerjisi için prefiks kareler
        val pre = DoubleArray(recorded.size + 1)
        /**
         * pre[k] is the sum of squares of recorded[0 until k], so any window's energy is one
         * subtraction.
         */
        for (i in recorded.indices) pre[i + 1] = pre[i] + recorded[i].toDouble() * recorded[i]
        val corr = DoubleArray(maxLag + 1)
        var best = 0
        var bestV = -1.0
        for (lag in 0..maxLag) {
            var s = 0.0
            for (i in played.indices) s += played[i] * recorded[lag + i]
            corr[lag] = s
            val er = pre[lag + played.size] - pre[lag]
            // Dividing by the geometric mean of both energies keeps the score in -1..1, and a
            // silent window scores 0.
            val nv = if (er > 0) s / sqrt(ep * er) else 0.0
            if (nv > bestV) { bestV = nv; best = lag }
        }
        /**
         * Below 0.3 the best match is treated as no signal found.
         */
        if (bestV < 0.3) return null
        var frac = 0.0
        /**
         * The parabola needs a neighbour on each side, so the first and last lag keep an integer
         * result.
         */
        if (best in 1 until maxLag) {
            val a = corr[best - 1]; val b = corr[best]; val c = corr[best + 1]
            val den = a - 2 * b + c
            // This is the vertex offset of the parabola through three points; a=1, b=3, c=2 gives
            // den=-3 and frac≈0.17, clamped to half a sample.
            if (abs(den) > 1e-12) frac = (0.5 * (a - c) / den).coerceIn(-0.5, 0.5)
        }
        val f = best + frac
        return Estimate(f, f * 1000.0 / sampleRate, bestV.coerceIn(0.0, 1.0))
    }

    /**
     * Canlı ölçüm: çıkış kanalına işareti verir, ADC'nin ilk seçili kanalını kaydeder,
     * hizalar. null → kaydın hiçbir yerinde güvenilir işaret yok.
     */
    fun measureLive(config: RecordConfig): Estimate? {
        val sr = config.sampleRate
        val sig = signal(sr)
        val lead = sr / 5                                   // 200 ms sessiz giriş
        val extra = sr * 700 / 1000                         // 700 ms geç dönüş kuyruğu
        val total = lead + sig.size + extra
        val inFmt = AudioInputs.format(sr, config.deviceChannels, config.bits)
        val outFmt = AudioInputs.format(sr, 2, 16)
        // Four bytes per stereo 16-bit frame, times four buffers.
        val source = AudioInputs.openSource(outFmt, config.bufferFrames * 4 * 4)
        val target = try {
            AudioInputs.openTarget(
                AudioInputs.find(config.deviceId), inFmt, config.bufferFrames * inFmt.frameSize * 4)
        } catch (t: Throwable) {
            runCatching { source.close() }
            throw t
        }
        val rec = FloatArray(total)
        try {
            val playBytes = ByteArray(total * 4)            // 2 ch × i16
            val stereo = FloatArray(total * 2)
            // The same signal goes to both output channels after lead frames, and everything else
            // stays zero.
            for (i in sig.indices) { stereo[(lead + i) * 2] = sig[i]; stereo[(lead + i) * 2 + 1] = sig[i] }
            AudioInputs.floatToPcm16(stereo, stereo.size, playBytes)
            // Playback writes on a separate daemon thread, so this thread can read input at the
            // same time.
            val player = thread(start = false, isDaemon = true) {
                source.write(playBytes, 0, playBytes.size)
                source.drain()
            }
            // Capture starts before output, so it is already running when the signal is played.
            target.start(); source.start(); player.start()
            val inBuf = ByteArray(config.bufferFrames * inFmt.frameSize)
            val floats = FloatArray(config.bufferFrames * config.deviceChannels)
            var pos = 0
            val ch = config.selected.first()
            while (pos < total) {
                val n = target.read(inBuf, 0, inBuf.size)
                // A non-positive read ends capture early, and the rest of rec stays zero.
                if (n <= 0) break
                val samples = AudioInputs.pcmToFloat(inBuf, n, config.bits, floats)
                val frames = samples / config.deviceChannels
                // Only channel ch of each interleaved frame is kept, and frames past total are
                // dropped.
                for (i in 0 until frames) if (pos + i < total) rec[pos + i] = floats[i * config.deviceChannels + ch]
                pos += frames
            }
            player.join(2000)
        } finally {
            runCatching { source.close() }
            runCatching { target.close() }
        }
        // The search window covers lead plus tail: 200 + 700 = 900 ms.
        val e = estimate(sig, rec, sr, (lead + extra) * 1000 / sr) ?: return null
        // The found position includes the silent lead, so subtracting it leaves only the device
        // delay.
        val latFrames = e.frames - lead
        if (latFrames < 0) return null                      // işaret sessiz girişten önce bulundu
        return Estimate(latFrames, latFrames * 1000.0 / sr, e.confidence)
    }
}
