package com.dorviren.jointo

import androidx.compose.runtime.mutableFloatStateOf
import kotlinx.coroutines.runBlocking
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mkv.demuxer.MKVDemuxer
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import javax.imageio.ImageIO

class ExportTest {
    /** A 2 s animation (24 frames at 12 fps, a dot moving across) with a 1.5 s tone on its timeline. */
    private fun twoSeconds(): Project {
        val p = Templates.create(TemplateKind.BLANK, "iki saniye", Aspect.SQUARE, 12, -1, null)
        p.bgImage = null
        p.frames.clear()
        repeat(24) { i -> p.frames.add(Frame(mutableListOf(mutableListOf<Element>(
            Stroke(floatArrayOf(100f + 30 * i, 500f, 140f + 30 * i, 520f), 0xFF2244CC.toInt(), 60f))))) }
        val wav = File(Files.createTempDirectory("tone").toFile(), "tone.wav")
        val pcm = Audio.Pcm(ShortArray(44100 * 3 / 2) { (8000 * Math.sin(it * 2 * Math.PI * 440 / 44100)).toInt().toShort() }, 44100, 1)
        Audio.writeWav(pcm, wav)
        p.clips.add(AudioClip(wav.path, "tone", 0f, 1f, -1, pcm.seconds, Audio.envelope(pcm)))
        return p
    }

    /** The export window's worker: each format from one 2 s animation, read back for frame count and size. */
    @Test
    fun twoSecondAnimationExportsInEveryFormat() = runBlocking {
        val p = twoSeconds()
        assertEquals(2f, p.totalSeconds)
        // Unpaid, as the window sees it: the watermark is on.
        val opts = { f: ExportFormat -> ExportOpts(f, 240, repeat = 1, watermark = !Pro.active) }
        val out = ExportFormat.entries.associateWith { exportOut(Json.fromJson(Json.toJson(p)), opts(it), mutableFloatStateOf(0f)) }

        val mp4 = out.getValue(ExportFormat.MP4)
        NIOUtils.readableChannel(mp4).use { ch ->
            val t = MP4Demuxer.createMP4Demuxer(ch).videoTracks.single()
            assertEquals(24, t.meta.totalFrames)
            assertEquals(240, t.meta.videoCodecMeta.size.width); assertEquals(240, t.meta.videoCodecMeta.size.height)
        }
        // The tone goes in as AAC where an encoder is found, else beside the video as WAV.
        assertTrue(Exporter.hasAudioTrack(mp4) || Exporter.sidecarOf(mp4).isFile)

        val gif = ImageIO.getImageReadersByFormatName("gif").next()
        gif.input = ImageIO.createImageInputStream(out.getValue(ExportFormat.GIF))
        assertEquals(24, gif.getNumImages(true)); assertEquals(240, gif.getWidth(0))

        // APNG: IHDR size, then acTL's frame count.
        DataInputStream(out.getValue(ExportFormat.APNG).inputStream().buffered()).use { d ->
            d.skipBytes(8)
            val chunks = HashMap<String, ByteArray>()
            while (true) {
                val len = d.readInt(); val type = String(ByteArray(4).also { d.readFully(it) })
                chunks.putIfAbsent(type, ByteArray(len).also { d.readFully(it) }); d.skipBytes(4)
                if (type == "IEND") break
            }
            val ihdr = java.nio.ByteBuffer.wrap(chunks.getValue("IHDR"))
            assertEquals(240, ihdr.getInt(0)); assertEquals(240, ihdr.getInt(4))
            assertEquals(24, java.nio.ByteBuffer.wrap(chunks.getValue("acTL")).getInt(0))
        }

        NIOUtils.readableChannel(out.getValue(ExportFormat.WEBM)).use { ch ->
            val dm = MKVDemuxer(ch)
            assertEquals(240, dm.pictureWidth); assertEquals(240, dm.pictureHeight)
            val t = dm.videoTracks.single()
            assertEquals(24, generateSequence { t.nextFrame() }.count())
        }

        ZipFile(out.getValue(ExportFormat.PNG)).use { z ->
            val names = z.entries().toList().map { it.name }
            assertEquals(24, names.size)
            val first = ImageIO.read(z.getInputStream(z.getEntry(names.first())))
            assertEquals(240, first.width); assertEquals(240, first.height)
            // The watermark pill sits in the bottom-right corner; the white page is purple there.
            val c = first.getRGB(first.width - 6, first.height - 11)
            assertTrue((c and 0xFF) > 200 && (c shr 8 and 0xFF) < 200, "watermark at the corner: " + Integer.toHexString(c))
        }
    }

    /** Closing the export window stops the render: nothing half-written stays in the exports folder. */
    @Test
    fun cancelledExportLeavesNoFile() {
        val p = twoSeconds()
        var frames = 0
        val e = runCatching { Exporter.export(p, ExportOpts(ExportFormat.MP4, 240, name = "yarım"), { frames++ < 5 }) {} }
        assertTrue(e.exceptionOrNull() is java.util.concurrent.CancellationException)
        assertTrue(!File(Exporter.exportsDir(), "yarım.mp4").exists() && !File(Exporter.exportsDir(), "yarım.wav").exists())
    }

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
