package com.dorviren.jointo

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * Ses dosyalarını çözümler, tepeklerini (waveform) hesaplar ve önbellekler —
 * disk WAV'ları yeniden dekoda etmemek için.
 */
object MusicSamples {

    private val cache = ConcurrentHashMap<String, MSample>()
    private val peakCache = ConcurrentHashMap<String, FloatArray>()

    /** PCM ses dosyası adını 48 kHz stereo örneklere çöz (önbellekli). */
    operator fun get(name: String): MSample? {
        cache[name]?.let { return it }
        val f = MusicStore.audio(name)
        // A missing file returns null and caches nothing.
        if (!f.isFile) return null
        val loaded = decodeFile(f) ?: return null
        cache[name] = loaded
        return loaded
    }

    fun forget(name: String) { cache.remove(name); peakCache.remove(name) }

    /** WAV doğrudan okunur; diğer biçimler `Audio.decode` ile (600 sn tavan) çözülüp yeniden örneklenir. */
    fun decodeFile(f: File): MSample? {
        if (f.extension.equals("wav", true)) MusicWav.read(f)?.let { return it }
        val pcm = Audio.decode(f.absolutePath, 600f) ?: return null
        val fr = pcm.data.size / pcm.ch
        // 16-bit samples divided by 32768 fall in [-1, 1).
        val l = FloatArray(fr) { pcm.data[it * pcm.ch] / 32768f }
        // Right takes each frame's last channel; for mono this is the same sample as left.
        val r = FloatArray(fr) { pcm.data[it * pcm.ch + pcm.ch - 1] / 32768f }
        return MusicWav.resample(l, r, pcm.rate)
    }

    /** Dosyanın saniye cinsinden uzunluğu. */
    fun lengthSec(f: File): Double = decodeFile(f)?.seconds ?: 0.0

    /** PEAK_STEP örnek başına azami sayan ön-hesaplanmış tepekler; önbellekli. */
    fun peaks(name: String): FloatArray? {
        peakCache[name]?.let { return it }
        val pk = File(MusicStore.dir, "peaks/$name.pk")
        val src = MusicStore.audio(name)
        // Önbellek, kaynak WAV'dan taze değilse yeniden hesapla.
        if (pk.isFile && src.isFile && pk.lastModified() >= src.lastModified()) {
            runCatching {
                val buf = ByteBuffer.wrap(pk.readBytes())
                // Each stored byte 0..255 maps back to 0..1.
                return FloatArray(buf.remaining()) { (buf.get().toInt() and 255) / 255f }
                    .also { peakCache[name] = it }
            }
        }
        val s = get(name) ?: return null
        // Ceiling division; 1000 frames give 4 peaks.
        val n = (s.frames + PEAK_STEP - 1) / PEAK_STEP
        val out = FloatArray(n)
        for (i in 0 until n) {
            var m = 0f
            val a = i * PEAK_STEP; val e = minOf(s.frames, a + PEAK_STEP)
            for (j in a until e) { val v = max(abs(s.l[j]), abs(s.r[j])); if (v > m) m = v }
            out[i] = m.coerceIn(0f, 1f)
        }
        // A failed write is ignored; the peaks are still returned and held in memory.
        runCatching {
            pk.parentFile?.mkdirs()
            // Quantised to one byte; 1.0 becomes 255.
            pk.writeBytes(ByteArray(n) { (out[it] * 255f).toInt().toByte() })
        }
        peakCache[name] = out
        return out
    }

    const val PEAK_STEP = 256
}
