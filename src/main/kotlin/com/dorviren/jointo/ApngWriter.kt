/*
 * Streams an animated PNG straight to the output stream. The constructor writes the signature, an
 * 8-bit RGBA IHDR for w×h and an acTL that declares the frame count up front, so add is expected
 * to be called that many times before finish writes IEND. Each frame is full-canvas RGBA rows,
 * each row starting with filter byte 0, deflated and wrapped in length, type and CRC chunks. The
 * first frame's data goes into IDAT and later frames into fdAT, and fcTL and fdAT share one
 * running sequence counter.
 */
package com.dorviren.jointo

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

/** 最小 APNG 编码器（acTL/fcTL/fdAT）；plays=0 表示无限循环。 */
class ApngWriter(private val os: OutputStream, private val w: Int, private val h: Int, frames: Int, plays: Int = 0) {
    private val out = DataOutputStream(os)
    private var seq = 0
    private var first = true
    /**
     * Scratch buffer reused for every frame: each of h rows holds one filter byte plus 4 bytes per
     * pixel, so w=2 and h=3 gives 27 bytes.
     */
    private val raw = ByteArray((w * 4 + 1) * h)

    init {
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        chunk("IHDR") {
            it.writeInt(w); it.writeInt(h); it.writeByte(8); it.writeByte(6); it.writeByte(0); it.writeByte(0); it.writeByte(0)
        }
        chunk("acTL") { it.writeInt(frames); it.writeInt(plays) }
    }

    fun add(px: IntArray, num: Int, den: Int) {
        chunk("fcTL") {
            it.writeInt(seq++); it.writeInt(w); it.writeInt(h)
            it.writeInt(0); it.writeInt(0)
            // The frame delay is num/den seconds, with each part clamped to 1..65535, so a den of
            // 0 becomes 1 and 100 ms can be passed as 1/10.
            it.writeShort(num.coerceIn(1, 65535)); it.writeShort(den.coerceIn(1, 65535))
            it.writeByte(0); it.writeByte(0)   // dispose: none / blend: source
        }
        var o = 0
        for (y in 0 until h) {
            raw[o++] = 0
            for (x in 0 until w) {
                val c = px[y * w + x]
                // Input pixels are ARGB ints, reordered here into PNG byte order R, G, B, A.
                raw[o++] = (c shr 16).toByte(); raw[o++] = (c shr 8).toByte(); raw[o++] = c.toByte(); raw[o++] = (c ushr 24).toByte()
            }
        }
        val z = deflate(raw)
        // The first frame doubles as the still image that plain PNG readers show, so it uses IDAT
        // without a sequence number, and only later frames take one.
        if (first) { chunk("IDAT") { it.write(z) }; first = false }
        else chunk("fdAT") { it.writeInt(seq++); it.write(z) }
    }

    fun finish() { chunk("IEND") {}; out.flush() }

    private fun deflate(b: ByteArray): ByteArray {
        val d = Deflater(6); d.setInput(b); d.finish()
        val bo = ByteArrayOutputStream(b.size / 4); val buf = ByteArray(65536)
        while (!d.finished()) { val n = d.deflate(buf); bo.write(buf, 0, n) }
        d.end(); return bo.toByteArray()
    }

    private fun chunk(type: String, body: (DataOutputStream) -> Unit) {
        val bo = ByteArrayOutputStream(); val d = DataOutputStream(bo); body(d); d.flush()
        val data = bo.toByteArray(); val t = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(data.size); out.write(t); out.write(data)
        // The CRC covers the type and data bytes but not the length field.
        val crc = CRC32(); crc.update(t); crc.update(data); out.writeInt(crc.value.toInt())
    }
}
