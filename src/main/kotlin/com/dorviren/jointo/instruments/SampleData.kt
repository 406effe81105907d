/*
 * Holds decoded PCM audio as float channels and parses WAV bytes into it. The parser walks the
 * RIFF chunks, picking up the format fields and the data span, then converts each interleaved
 * frame into a left sample and, for input with more than one channel, a right sample. Any channels
 * beyond the second are read past and dropped.
 */
package com.dorviren.jointo.instruments

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Çözümlenmiş PCM örneklem verisi (sol/sağ float kanalları, kaynağın sample rate'inde).
 * [rate] = kaynağın örnekleme hızı; mono ise [right] null.
 */
class SampleData(val left: FloatArray, val right: FloatArray?, val rate: Int) {
    /** Kanal başına örnek sayısı. */
    val frames: Int get() = left.size
    val stereo: Boolean get() = right != null

    companion object {
        /** PCM WAV oku (8/16/24/32-bit tam sayı + 32/64-bit float). Bozuk başlıkta
         * [IllegalArgumentException], desteklenmeyen bit derinliğinde [IllegalStateException] fırlatır. */
        fun readWav(f: File): SampleData = readWav(f.readBytes())
        fun readWav(bytes: ByteArray): SampleData {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE") { "WAV değil" }
            var pos = 12; var fmt = 0; var ch = 0; var rate = 0; var bits = 0; var dataOff = -1; var dataLen = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII); val len = b.getInt(pos + 4); val body = pos + 8
                when (id) {
                    "fmt " -> {
                        fmt = b.getShort(body).toInt() and 0xffff; ch = b.getShort(body + 2).toInt()
                        rate = b.getInt(body + 4); bits = b.getShort(body + 14).toInt()
                        // With the extensible format tag, the real sample format code sits at
                        // offset 24 of the fmt body.
                        if (fmt == 0xFFFE && len >= 26) fmt = b.getShort(body + 24).toInt() and 0xffff
                    }
                    "data" -> { dataOff = body; dataLen = minOf(len.toLong() and 0xffffffffL, (bytes.size - body).toLong()).toInt() }
                }
                // Chunks are padded to an even length, so an odd len skips one extra byte; a
                // negative len stops the walk.
                pos = body + len + (len and 1); if (len < 0) break
            }
            require(dataOff >= 0 && ch > 0 && rate > 0) { "WAV bozuk" }
            // Bit depths under 8 make frame zero and fail here; n drops a trailing partial frame,
            // e.g. 1001 bytes of 16-bit stereo gives 250.
            val bps = bits / 8; val frame = bps * ch; check(frame > 0) { "desteklenmeyen WAV: $bits bit" }; val n = dataLen / frame
            val l = FloatArray(n); val r = if (ch > 1) FloatArray(n) else null
            fun s(off: Int, fmt: Int, bits: Int): Float = when {
                fmt == 3 && bits == 32 -> b.getFloat(off)
                fmt == 3 && bits == 64 -> b.getDouble(off).toFloat()
                fmt == 6 || fmt == 7 -> error("desteklenmeyen WAV: format $fmt")
                // Unsigned 8-bit data is centred on 128: byte 0 gives −1 and byte 255 gives about
                // 0.992.
                bits == 8 -> ((bytes[off].toInt() and 0xff) - 128) / 128f        // 8-bit unsigned
                bits == 16 -> b.getShort(off) / 32768f
                // The top byte stays signed, so shl 16 sign-extends it: bytes 00 00 80 give
                // −8388608, which maps to −1.
                bits == 24 -> (((bytes[off].toInt() and 0xff) or ((bytes[off + 1].toInt() and 0xff) shl 8) or (bytes[off + 2].toInt() shl 16))) / 8388608f
                bits == 32 -> b.getInt(off) / 2147483648f
                else -> error("desteklenmeyen WAV: $bits bit")
            }
            for (i in 0 until n) {
                val o = dataOff + i * frame
                l[i] = s(o, fmt, bits)
                // The second channel's sample follows the first by bps bytes within the frame.
                if (r != null) r[i] = s(o + bps, fmt, bits)
            }
            return SampleData(l, r, rate)
        }
    }
}
