/*
 * Holds one recording pass as per-channel float arrays anchored at a global start frame, and
 * derives its length, peak and clipping from them. sampleAt maps a global frame into those arrays
 * and returns silence outside the take. writeWav writes a 44-byte RIFF header, then interleaves
 * the channels frame by frame in chunks of up to 8192 frames as little-endian 16- or 24-bit
 * integers. toJson reports the metadata together with the lazily computed peak and clip flag.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Bir kayıt geçişinde (take) yakalanan çok kanallı ses. Kanal başına
 * mono Float dizisi tutulur; dosyaya çok kanallı WAV olarak yazılır.
 */
class Take(
    val id: String,
    var name: String,
    val startFrame: Long,
    val sampleRate: Int,
    val channels: Array<FloatArray>,   // [kanal][örnek]
    var rating: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    /** Yakalanan cihaz kanalları. */
    val sourceChannels: List<Int> = channels.indices.toList(),
) {
    /** Tüm kanallardaki en büyük mutlak örnek değeri. */
    val peak: Float by lazy { channels.maxOfOrNull { c -> c.maxOfOrNull { abs(it) } ?: 0f } ?: 0f }
    /** Bir kanalda art arda en az 2 örneğin tam ölçeğe dayanması. */
    val clipped: Boolean by lazy {
        // One full-scale sample alone does not count; two adjacent samples of magnitude at least
        // 0.999 in the same channel do.
        channels.any { c ->
            (1 until c.size).any { kotlin.math.abs(c[it]) >= 0.999f && kotlin.math.abs(c[it - 1]) >= 0.999f }
        }
    }

    /**
     * Length comes from channel 0 and gives 0 for an empty array; the other channels are read up
     * to this same length.
     */
    val frames: Int get() = channels.firstOrNull()?.size ?: 0
    val endFrame: Long get() = startFrame + frames
    val durationSec: Double get() = frames.toDouble() / sampleRate

    /** Verilen global karedeki örnek; take dışında 0. */
    fun sampleAt(ch: Int, frame: Long): Float {
        // Example: startFrame 1000 and frame 1005 give index 5, while frame 999 gives -1, so 0 is
        // returned.
        val i = frame - startFrame
        return if (i in 0 until frames) channels[ch][i.toInt()] else 0f
    }

    /** Çok kanallı PCM WAV olarak diske yaz. [bits] = 16 ya da 24 (PCM tamsayı); varsayılan 24 bit. */
    fun writeWav(file: File, bits: Int = 24) {
        val nch = channels.size
        val bps = bits / 8
        // Example: 48000 frames, 2 channels and 24 bits give 48000·2·3 = 288000 bytes, computed as
        // Int.
        val dataBytes = frames * nch * bps
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is 36 + data, the file length minus the 8-byte RIFF id and size;
            // format 1 is PCM, followed by byte rate and block align.
            h.put("RIFF".toByteArray()).putInt(36 + dataBytes)
                .put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(nch.toShort()).putInt(sampleRate)
                .putInt(sampleRate * nch * bps)
                .putShort((nch * bps).toShort()).putShort(bits.toShort())
                .put("data".toByteArray()).putInt(dataBytes)
            raf.write(h.array())
            val chunkFrames = 8192
            // Sized for one full chunk, or for the whole take if it is shorter.
            val buf = ByteArray(min(frames, chunkFrames) * nch * bps)
            var pos = 0
            while (pos < frames) {
                val n = min(chunkFrames, frames - pos)
                var bi = 0
                for (i in 0 until n) for (ch in 0 until nch) {
                    // Clamped so the scaled value fits the integer sample range.
                    val v = channels[ch][pos + i].coerceIn(-1f, 1f)
                    if (bps == 3) {                       // 24 bit PCM (küçük-endian)
                        // Example: 0.5 × 8388607 = 4194303.5 rounds to 4194304, written lowest
                        // byte first.
                        val s = (v * 8388607f).roundToInt()
                        buf[bi++] = s.toByte(); buf[bi++] = (s shr 8).toByte(); buf[bi++] = (s shr 16).toByte()
                    } else {                              // 16 bit PCM
                        val s = (v * 32767f).roundToInt()
                        buf[bi++] = s.toByte(); buf[bi++] = (s shr 8).toByte()
                    }
                }
                // Only bi bytes are written, because the last chunk may be shorter than the
                // buffer.
                raf.write(buf, 0, bi)
                pos += n
            }
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("startFrame", startFrame)
        .put("frames", frames).put("sampleRate", sampleRate)
        .put("channels", channels.size).put("rating", rating).put("createdAt", createdAt)
        .put("sourceChannels", JSONArray(sourceChannels))
        .put("peak", peak.toDouble()).put("clipped", clipped)
}
