/*
 * Parses a RIFF/WAVE byte image into an MSample and writes stereo PCM WAV files. read walks the
 * chunk list and takes the format fields from "fmt ". It decodes the first "data" chunk into
 * left/right float arrays, and resample then stretches them to 48 kHz. A "data" chunk met before
 * any "fmt " fails the range check and yields null. write builds the whole file in memory and
 * hands 24-bit requests to write24; both writers go through a ".part" file that is renamed onto
 * the target.
 */
package com.dorviren.jointo

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.floor
import kotlin.math.min
import kotlin.text.Charsets

/** Minimal WAV (RIFF/PCM və float, stereo/mono) oxuma + yazma.
 * chunk uzunluğu clamp-lənir. */
object MusicWav {
    /**
     * Any exception from reading the file or from parsing becomes null.
     */
    fun read(f: File): MSample? = runCatching { read(f.readBytes()) }.getOrNull()

    fun read(b: ByteArray): MSample? {
        // 44 bytes is the smallest canonical header, so shorter or wrongly tagged input is
        // rejected before any chunk offset is read.
        if (b.size < 44 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var ch = 0; var rate = 0; var tag = 0; var bits = 0
        var pos = 12
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            // A negative declared size is treated as 0.
            val sz = bb.getInt(pos + 4).toLong().coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            val body = pos + 8
            when {
                id == "fmt " && body + 16 <= b.size -> {
                    tag = bb.getShort(body).toInt() and 0xFFFF
                    ch = bb.getShort(body + 2).toInt()
                    rate = bb.getInt(body + 4)
                    bits = bb.getShort(body + 14).toInt()
                    // For WAVE_FORMAT_EXTENSIBLE, the real format code is the first two bytes of
                    // the sub-format GUID at offset 24, so extensible PCM or float maps to 1 or 3.
                    if (tag == 0xFFFE && sz >= 26 && body + 26 <= b.size)
                        tag = bb.getShort(body + 24).toInt() and 0xFFFF
                }
                id == "data" -> {
                    // Only 1–8 channels, 4–384 kHz and integer PCM (1) or float (3) are accepted.
                    if (ch !in 1..8 || rate !in 4000..384000 || (tag != 1 && tag != 3)) return null
                    val bps = bits / 8
                    if (bps !in 1..8) return null
                    // A declared size running past the buffer is cut to the bytes present, and n
                    // counts whole frames, e.g. 1000 bytes of 16-bit stereo gives 250.
                    val avail = min(sz, b.size - body)
                    val n = avail / (bps * ch)
                    if (n < 1) return null
                    val l = FloatArray(n); val r = FloatArray(n)
                    for (i in 0 until n) {
                        var sl = 0f; var sr = 0f
                        // Only the first two channels are decoded; further channels are stepped
                        // over by the ch*bps frame stride.
                        for (c in 0 until min(ch, 2)) {
                            val o = body + (i * ch + c) * bps
                            val v = when {
                                tag == 3 && bps == 4 -> bb.getFloat(o)
                                tag == 3 && bps == 8 -> bb.getDouble(o).toFloat()
                                // 8-bit PCM is unsigned with 128 as silence, so 0 maps to -1 and
                                // 255 to about 0.99.
                                bps == 1 -> ((b[o].toInt() and 0xFF) - 128) / 128f
                                bps == 2 -> bb.getShort(o) / 32768f
                                // The low two bytes are masked but the top byte keeps its sign,
                                // which sign-extends the 24-bit value before it is scaled by 2^23.
                                bps == 3 -> ((b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
                                    or (b[o + 2].toInt() shl 16)) / 8388608f
                                bps == 4 -> bb.getInt(o) / 2147483648f
                                else -> 0f
                            }
                            if (c == 0) sl = v else sr = v
                        }
                        // Mono input copies its single channel into both sides.
                        l[i] = sl; r[i] = if (ch == 1) sl else sr
                    }
                    return resample(l, r, rate)
                }
                else -> { /* naməlum chunk — atla (LIST/fact) */ }
            }
            // An odd-length body is followed by one pad byte, e.g. sz 5 moves pos forward by 14.
            pos = body + sz + (sz and 1) // RIFF 2-bayt hizalama
        }
        return null
    }

    /** Sadə xətti interpolyasiya ilə 48 kHz-ə çevir. */
    fun resample(l: FloatArray, r: FloatArray, rate: Int): MSample {
        if (rate == 48000) return MSample(l, r)
        // The ratio is input samples per output sample: at 44100 Hz it is 0.91875, so 44100 inputs
        // give floor(44100/0.91875) = 48000 outputs, and output 1 blends inputs 0 and 1 with t =
        // 0.91875.
        val ratio = rate.toDouble() / 48000
        val n = floor(l.size / ratio).toInt().coerceAtLeast(1)
        val nl = FloatArray(n); val nr = FloatArray(n)
        for (i in 0 until n) {
            val pos = i * ratio
            // Clamping keeps i0 and i1 inside the input, so trailing outputs repeat the last
            // sample instead of reading past it.
            val i0 = pos.toInt().coerceAtMost(l.size - 1)
            val i1 = min(l.size - 1, i0 + 1)
            val t = (pos - i0).toFloat()
            nl[i] = l[i0] + (l[i1] - l[i0]) * t
            nr[i] = r[i0] + (r[i1] - r[i0]) * t
        }
        return MSample(nl, nr)
    }

    /** bits=16 və ya 24 (TPDF dither ilə). */
    fun write(f: File, l: FloatArray, r: FloatArray, rate: Int = 48000, bits: Int = 16) {
        if (bits == 24) { write24(f, l, r, rate); return }
        // The data size is frames × 2 channels × 2 bytes, e.g. 48000 frames give 192000 bytes and
        // a 192044-byte file.
        val n = l.size; val data = n * 4
        f.parentFile?.mkdirs()
        val bb = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + data).put("WAVE".toByteArray(Charsets.US_ASCII))
        bb.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1).putShort(2)
            .putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
        bb.put("data".toByteArray(Charsets.US_ASCII)).putInt(data)
        for (i in 0 until n) {
            // Samples are clamped to [-1, 1] and scaled by 32767, so -1 becomes -32767.
            bb.putShort(Math.round(l[i].coerceIn(-1f, 1f) * 32767f).toShort())
            bb.putShort(Math.round(r[i].coerceIn(-1f, 1f) * 32767f).toShort())
        }
        val tmp = File(f.parentFile, f.name + ".part")   // atomik: yarı-yazılmış fayl qalmır
        tmp.writeBytes(bb.array())
        // If renaming over the target fails, the existing file is deleted and the rename is tried
        // once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** 24-bit PCM stereo. */
    private fun write24(f: File, l: FloatArray, r: FloatArray, rate: Int) {
        // Each frame takes six bytes: two channels of three bytes.
        val n = l.size; val data = n * 6
        f.parentFile?.mkdirs()
        val b = ByteArray(44 + data)
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + data).put("WAVE".toByteArray(Charsets.US_ASCII))
        bb.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1).putShort(2)
            .putInt(rate).putInt(rate * 6).putShort(6).putShort(24)
        bb.put("data".toByteArray(Charsets.US_ASCII)).putInt(data)
        // TPDF dither (±1 LSB, 24-bit)
        val rng = Random(1)
        var o = 44
        for (i in 0 until n) for (c in 0..1) {
            val x = (if (c == 0) l[i] else r[i]).coerceIn(-1f, 1f)
            // The difference of two uniform draws lies in (-1, 1) with a triangular distribution.
            val d = rng.nextDouble() - rng.nextDouble()
            val v = Math.round(x * 8388607.0 + d).toInt().coerceIn(-8388608, 8388607)
            // Stores the low three bytes of the clamped value, low byte first.
            b[o++] = v.toByte(); b[o++] = (v shr 8).toByte(); b[o++] = (v shr 16).toByte()
        }
        val tmp = File(f.parentFile, f.name + ".part")
        tmp.writeBytes(b)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
    fun isWav(f: File): Boolean = runCatching {
        // readFully throws on files shorter than 12 bytes, and getOrDefault turns that into false.
        RandomAccessFile(f, "r").use { val h = ByteArray(12); it.readFully(h)
            String(h, 0, 4, Charsets.US_ASCII) == "RIFF" && String(h, 8, 4, Charsets.US_ASCII) == "WAVE" }
    }.getOrDefault(false)
}
