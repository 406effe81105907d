package com.dorviren.jointo

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import org.jcodec.codecs.vpx.VP8Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

/**
 * Minimal WebM (Matroska) writer for one VP8 video track; no audio.
 *
 * Frames come in as ARGB pixels of w×h (multiples of 16) and are VP8-coded by jcodec, every
 * frame a key frame at quantizer [q] (0 = best, 127 = smallest). With [alpha] the alpha channel
 * goes as a second VP8 stream in each block's BlockAdditional (BlockAddID 1) and the track has
 * AlphaMode 1, the way browsers and libvpx read transparent WebM.
 *
 * Layout: EBML header, Segment { SeekHead, Info, Tracks, Cluster…, Cues }. Segment size, Duration
 * and the Cues position are patched in by [finish]; [abort] deletes the file.
 */
class WebmWriter(
    private val file: File, private val w: Int, private val h: Int, private val fps: Int,
    private val alpha: Boolean, private val q: Int,
) {
    private val out = file.outputStream().buffered(1 shl 16)
    private var pos = 0L                     // bytes written so far
    private val color = VP8Encoder.createVP8Encoder(q.coerceIn(0, 127))
    private val alphaEnc = if (alpha) VP8Encoder.createVP8Encoder(q.coerceIn(0, 127)) else null
    private val pic = Picture.create(w, h, ColorSpace.YUV420J)
    private val apic = if (alpha) Picture.create(w, h, ColorSpace.YUV420J) else null
    private val buf = ByteBuffer.allocate(maxOf(w * h * 3, color.estimateBufferSize(pic)) + 4096)

    private var frames = 0
    private val cluster = ByteArrayOutputStream()
    private var clusterStart = -1L           // ms of the open cluster; -1 = none open
    private val cues = ArrayList<LongArray>()  // (time ms, cluster offset in segment)

    // File offsets of the fields finish() patches.
    private val segSizeAt: Long
    private val segDataAt: Long
    private val durationAt: Long
    private val cuesPosAt: Long

    init {
        write(el(0x1A45DFA3, uint(0x4286, 1) + uint(0x42F7, 1) + uint(0x42F2, 4) + uint(0x42F3, 8) +
            str(0x4282, "webm") + uint(0x4287, 2) + uint(0x4285, 2)))
        // Segment with an 8-byte size, patched at the end.
        write(id(0x18538067)); segSizeAt = pos; write(byteArrayOf(0x01, 0, 0, 0, 0, 0, 0, 0)); segDataAt = pos

        // SeekHead: Info and Tracks follow right after it; the Cues position is an 8-byte
        // placeholder. Every child has a fixed size, so the offsets are known beforehand.
        val info = el(0x1549A966, uint(0x2AD7B1, 1_000_000) + str(0x4D80, "Jointo") + str(0x5741, "Jointo") +
            id(0x4489) + byteArrayOf(0x88.toByte()) + ByteArray(8))
        val video = uint(0xB0, w.toLong()) + uint(0xBA, h.toLong()) + (if (alpha) uint(0x53C0, 1) else ByteArray(0))
        val track = el(0xAE, uint(0xD7, 1) + uint(0x73C5, 1) + uint(0x83, 1) + uint(0x9C, 0) +
            uint(0x23E383, 1_000_000_000L / fps.coerceAtLeast(1)) + str(0x86, "V_VP8") +
            (if (alpha) uint(0x55EE, 1) else ByteArray(0)) + el(0xE0, video))
        val tracks = el(0x1654AE6B, track)
        fun seek(target: Int, at: Long) = el(0x4DBB, el(0x53AB, id(target)) + id(0x53AC) + byteArrayOf(0x88.toByte()) + u64(at))
        val seekLen = el(0x114D9B74, seek(0x1549A966, 0) + seek(0x1654AE6B, 0) + seek(0x1C53BB6B, 0)).size
        val head = el(0x114D9B74, seek(0x1549A966, seekLen.toLong()) +
            seek(0x1654AE6B, (seekLen + info.size).toLong()) + seek(0x1C53BB6B, 0))
        cuesPosAt = pos + head.size - 8
        write(head)
        durationAt = pos + info.size - 8
        write(info)
        write(tracks)
    }

    /** Codes one frame of ARGB pixels (w×h, row-major). */
    fun add(px: IntArray) {
        toYuv(px)
        val t = frames * 1000L / fps.coerceAtLeast(1)
        // A cluster holds one second; block times are 16-bit offsets from its start.
        if (clusterStart < 0 || t - clusterStart >= 1000) { flushCluster(); openCluster(t) }
        val v = encode(color, pic)
        val rel = (t - clusterStart).toInt()
        if (alphaEnc == null) {
            cluster.write(el(0xA3, block(rel, 0x80, v)))
        } else {
            val a = encode(alphaEnc, apic!!)
            val more = el(0xA6, uint(0xEE, 1) + el(0xA5, a))
            cluster.write(el(0xA0, el(0xA1, block(rel, 0, v)) + el(0x75A1, more)))
        }
        frames++
    }

    /** Writes the last cluster and the cues, fills in sizes and duration and closes the file. */
    fun finish() {
        flushCluster()
        val cuesAt = pos - segDataAt
        val points = ByteArrayOutputStream()
        for ((time, at) in cues)
            points.write(el(0xBB, uint(0xB3, time) + el(0xB7, uint(0xF7, 1) + uint(0xF1, at))))
        write(el(0x1C53BB6B, points.toByteArray()))
        out.close()
        RandomAccessFile(file, "rw").use { f ->
            f.seek(segSizeAt); f.write(byteArrayOf(0x01) + u64(pos - segDataAt).copyOfRange(1, 8))
            f.seek(cuesPosAt); f.write(u64(cuesAt))
            f.seek(durationAt); f.writeDouble(frames * 1000.0 / fps.coerceAtLeast(1))
        }
    }

    /** Closes and deletes the half-written file. */
    fun abort() {
        runCatching { out.close() }
        file.delete()
    }

    private fun openCluster(t: Long) {
        clusterStart = t
        cues.add(longArrayOf(t, pos - segDataAt))
        cluster.reset()
        cluster.write(uint(0xE7, t))
    }

    private fun flushCluster() {
        if (clusterStart < 0) return
        write(el(0x1F43B675, cluster.toByteArray()))
        clusterStart = -1
    }

    private fun encode(enc: VP8Encoder, p: Picture): ByteArray {
        buf.clear()
        val d = enc.encodeFrame(p, buf).data
        return ByteArray(d.remaining()).also { d.get(it) }
    }

    /** Block body: track 1, signed 16-bit time offset, flags, then the frame. */
    private fun block(rel: Int, flags: Int, data: ByteArray) =
        byteArrayOf(0x81.toByte(), (rel shr 8).toByte(), rel.toByte(), flags.toByte()) + data

    /**
     * ARGB to the 4:2:0 planes VP8 expects (BT.601, video range), stored as jcodec keeps bytes:
     * value − 128. Chroma is the mean of each 2×2 block; the alpha picture carries alpha as luma.
     */
    private fun toYuv(px: IntArray) {
        val y = pic.getPlaneData(0); val u = pic.getPlaneData(1); val v = pic.getPlaneData(2)
        val ay = apic?.getPlaneData(0)
        for (i in 0 until w * h) {
            val c = px[i]
            val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
            y[i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16 - 128).toByte()
            if (ay != null) ay[i] = ((c ushr 24) - 128).toByte()
        }
        val cw = w / 2
        for (cy in 0 until h / 2) for (cx in 0 until cw) {
            var r = 0; var g = 0; var b = 0
            for (k in 0..3) {
                val c = px[(cy * 2 + k / 2) * w + cx * 2 + k % 2]
                r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
            }
            r /= 4; g /= 4; b /= 4
            // The +128 chroma offset and jcodec's −128 cancel out.
            u[cy * cw + cx] = ((-38 * r - 74 * g + 112 * b + 128) shr 8).toByte()
            v[cy * cw + cx] = ((112 * r - 94 * g - 18 * b + 128) shr 8).toByte()
        }
        if (apic != null) { apic.getPlaneData(1).fill(0); apic.getPlaneData(2).fill(0) }
    }

    private fun write(b: ByteArray) { out.write(b); pos += b.size }

    // ── EBML coding ──

    /** Element ID bytes; the ID already carries its length marker. */
    private fun id(v: Int): ByteArray {
        val n = when { v > 0xFFFFFF -> 4; v > 0xFFFF -> 3; v > 0xFF -> 2; else -> 1 }
        return ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
    }

    /** Size as the shortest EBML variable-length integer (all-ones patterns are reserved). */
    private fun size(v: Long): ByteArray {
        var n = 1
        while (v >= (1L shl (7 * n)) - 1) n++
        val b = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
        b[0] = (b[0].toInt() or (0x80 shr (n - 1))).toByte()
        return b
    }

    private fun el(id: Int, body: ByteArray) = id(id) + size(body.size.toLong()) + body

    private fun uint(id: Int, v: Long): ByteArray {
        var n = 1
        while (n < 8 && v ushr (8 * n) != 0L) n++
        return el(id, ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() })
    }

    private fun uint(id: Int, v: Int) = uint(id, v.toLong())

    private fun str(id: Int, s: String) = el(id, s.toByteArray(Charsets.US_ASCII))

    private fun u64(v: Long) = ByteArray(8) { (v shr (8 * (7 - it))).toByte() }
}
