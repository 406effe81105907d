package com.dorviren.jointo

import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mkv.demuxer.MKVDemuxer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class ExportTest {
    /** WebM as Exporter writes it: a Matroska file whose track holds one VP8 key frame per frame added. */
    @Test
    fun webmDemuxesToOneVp8FramePerFrame() {
        val w = 48; val h = 32; val n = 15
        val f = File(Files.createTempDirectory("webm").toFile(), "t.webm")
        val wr = WebmWriter(f, w, h, 10, false, 24)
        repeat(n) { k -> val g = 40 + k * 10; wr.add(IntArray(w * h) { (0xFF shl 24) or (g shl 16) or (g shl 8) or g }) }
        wr.finish()

        val bytes = f.readBytes()
        assertEquals(0x1A45DFA3, java.nio.ByteBuffer.wrap(bytes, 0, 4).int)
        assertTrue("V_VP8" in String(bytes, Charsets.ISO_8859_1))
        val ch = NIOUtils.readableChannel(f)
        try {
            val dm = MKVDemuxer(ch)
            assertEquals(w, dm.pictureWidth); assertEquals(h, dm.pictureHeight)
            val track = dm.videoTracks.single()
            var count = 0
            while (true) {
                val p = (track.nextFrame() ?: break).data
                val d = ByteArray(p.remaining()).also { p.duplicate().get(it) }.map { it.toInt() and 0xFF }
                // Each block is a VP8 key frame: start code 9D 01 2A, then width and height.
                assertEquals(0, d[0] and 1)
                assertEquals(listOf(0x9D, 0x01, 0x2A), d.subList(3, 6))
                assertEquals(w, d[6] or ((d[7] and 0x3F) shl 8))
                assertEquals(h, d[8] or ((d[9] and 0x3F) shl 8))
                count++
            }
            assertEquals(n, count)
        } finally { NIOUtils.closeQuietly(ch) }
    }

    /** With alpha the track says AlphaMode 1 and every block carries the alpha frame beside it. */
    @Test
    fun transparentWebmCarriesAlphaBlocks() {
        val w = 32; val h = 32
        val f = File(Files.createTempDirectory("webm").toFile(), "a.webm")
        val wr = WebmWriter(f, w, h, 12, true, 24)
        repeat(3) { wr.add(IntArray(w * h) { i -> if (i % w < w / 2) 0 else 0xFF3366CC.toInt() }) }
        wr.finish()
        val b = f.readBytes()
        val hex = b.joinToString("") { "%02x".format(it) }
        assertTrue("53c08101" in hex, "AlphaMode 1")
        // BlockAdditions (0x75A1) once per frame.
        assertEquals(3, Regex("75a1").findAll(hex).count { it.range.first % 2 == 0 })
    }

    /** A failed export leaves no half-written file. */
    @Test
    fun abortDeletesTheFile() {
        val f = File(Files.createTempDirectory("webm").toFile(), "x.webm")
        val wr = WebmWriter(f, 16, 16, 8, false, 40)
        wr.add(IntArray(256))
        wr.abort()
        assertTrue(!f.exists())
    }
}
