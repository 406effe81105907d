package com.dorviren.jointo

import java.io.OutputStream
import kotlin.math.roundToInt

/**
 * Minimal GIF89a writer with a fixed 6x7x6 (=252) color cube palette.
 *
 * Off-palette colors snap to the nearest cube entry (optionally
 * Bayer-dithered). No per-frame palettes, no disposal methods; animation
 * is just full-canvas frames with graphic-control delays.
 */
class GifEncoder(
    private val w: Int, private val h: Int, private val delayCs: Int,
    private val out: OutputStream, private val dither: Boolean = false
) {
    /**
     * Call once before any addFrame.
     */
    fun start() {
        out.write("GIF89a".toByteArray())
        writeShort(w); writeShort(h)
        // Packed: global color table, 8-bit color resolution, 256 entries (size code 7)
        out.write(0xF7)
        out.write(0)                  // background = cube black
        out.write(0)                  // pixel aspect
        // Nesting order yields index r*42 + g*6 + b, which addFrame relies on; green has 7 levels,
        // e.g. g=3 gives 127.
        for (r in 0..5) for (g in 0..6) for (b in 0..5) {
            out.write(r * 51); out.write(g * 255 / 6); out.write(b * 51)
        }
        repeat(4) { out.write(0); out.write(0); out.write(0) } // pad to 256
        // Netscape loop extension: infinite looping
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
        out.write("NETSCAPE2.0".toByteArray())
        // Sub-block of 3 bytes: id 1, then loop count 0 as a little-endian short.
        out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00))
    }

    fun addFrame(px: IntArray, delay: Int = delayCs) {
        // Graphic Control Extension
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04, 0x00))
        writeShort(delay)
        out.write(0); out.write(0)
        // Image descriptor (covers the whole canvas)
        out.write(0x2C); writeShort(0); writeShort(0); writeShort(w); writeShort(h); out.write(0)
        // px must hold w*h row-major pixels; the top byte is ignored.
        val idx = ByteArray(px.size)
        for (i in px.indices) {
            val c = px[i]
            // Bias per 4x4 cell ranges from -0.46875 to 0.46875; row is i / w, column i % w.
            val bias = if (dither) (BAYER4[(i / w and 3) * 4 + (i % w and 3)] + 0.5f) / 16f - 0.5f else 0f
            val r = (((c shr 16) and 0xFF) / 51f + bias).roundToInt().coerceIn(0, 5)
            val g = ((((c shr 8) and 0xFF)) * 6f / 255f + bias).roundToInt().coerceIn(0, 6)
            val b = ((c and 0xFF) / 51f + bias).roundToInt().coerceIn(0, 5)
            idx[i] = (r * 42 + g * 6 + b).toByte()
        }
        out.write(8) // LZW minimum code size
        lzw(idx)
        out.write(0) // sub-block terminator
    }

    fun finish() { out.write(0x3B); out.flush() }

    private fun writeShort(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    // --- LZW compressor (variable-width, sub-block framed) ---
    private fun lzw(data: ByteArray) {
        val minCodeSize = 8
        val clear = 1 shl minCodeSize
        val end = clear + 1
        var codeSize = minCodeSize + 1
        var nextCode = end + 1
        val block = ByteArray(255)
        var blockLen = 0
        var cur = 0; var bits = 0
        fun flushBlock() { if (blockLen > 0) { out.write(blockLen); out.write(block, 0, blockLen); blockLen = 0 } }
        fun emit(code: Int) {
            cur = cur or (code shl bits); bits += codeSize
            // Bits go out LSB-first, cut into sub-blocks of at most 255 bytes.
            while (bits >= 8) { block[blockLen++] = (cur and 0xFF).toByte(); if (blockLen == 255) flushBlock(); cur = cur ushr 8; bits -= 8 }
        }
        val dict = HashMap<Int, Int>(8192)
        emit(clear)
        // An empty frame throws here, since the first byte seeds the prefix.
        var prefix = data[0].toInt() and 0xFF
        for (i in 1 until data.size) {
            val c = data[i].toInt() and 0xFF
            // A prefix is at most 12 bits, so prefix and next byte pack into one distinct int key.
            val key = (prefix shl 8) or c
            val found = dict[key]
            if (found != null) prefix = found
            else {
                emit(prefix)
                // Codes stay 12-bit at most; once 4096 are used, a clear code resets the table and
                // width.
                if (nextCode < 4096) {
                    dict[key] = nextCode
                    // Widen one code late, matching the decoder's lag
                    if (nextCode == (1 shl codeSize)) codeSize++
                    nextCode++
                } else { emit(clear); dict.clear(); nextCode = end + 1; codeSize = minCodeSize + 1 }
                prefix = c
            }
        }
        emit(prefix); emit(end)
        if (bits > 0) { block[blockLen++] = (cur and 0xFF).toByte() }
        flushBlock()
    }

    private companion object {
        val BAYER4 = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)
    }
}
