/*
 * Writes a WAV header sized from the frame count, then appends the samples from each write call as
 * interleaved, soft-limited 24-bit stereo, keeping the largest output magnitude in peak.
 */
package com.dorviren.jointo

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.tanh

// Streams stereo frames straight to a 24-bit 48 kHz PCM WAV file, soft-limited and peak-tracked.
class WavStream(val file: File, frames: Int) {
    init {
        file.parentFile?.mkdirs()
    }
    private val out = BufferedOutputStream(FileOutputStream(file), 65536)
    private val buf = ByteArray(6 * 1024)
    var peak = 0f; private set
    init {
        // Each frame is two channels of three bytes, so 1000 frames give 6000 data bytes and a
        // RIFF size of 6036; the header is never rewritten afterwards.
        val data = frames * 6
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(48000)
            .putInt(48000 * 6).putShort(6).putShort(24).put("data".toByteArray()).putInt(data)
        out.write(h.array())
    }
    private fun soft(x: Float): Float {
        val a = abs(x)
        // Magnitudes above 0.95 are squeezed by tanh into the last 0.05, so 1.0 becomes about
        // 0.988.
        return if (a <= 0.95f) x else sign(x) * (0.95f + 0.05f * tanh(((a - 0.95f) / 0.05f).toDouble()).toFloat())
    }
    fun write(l: FloatArray, r: FloatArray, n: Int) {
        val b = if (buf.size >= n * 6) buf else ByteArray(n * 6)
        var o = 0
        for (i in 0 until n) for (x0 in floatArrayOf(l[i], r[i])) {
            val x = soft(x0)
            if (abs(x) > peak) peak = abs(x)
            // The sample is scaled to signed 24-bit and clamped, then stored as three
            // little-endian bytes, left channel before right.
            val v = Math.round(x * 8388607.0).toInt().coerceIn(-8388608, 8388607)
            b[o++] = v.toByte(); b[o++] = (v shr 8).toByte(); b[o++] = (v shr 16).toByte()
        }
        out.write(b, 0, o)
    }
    fun close() = out.close()
}
