/*
 * Builds a film from two generated video clips and a caption, exports it through exportFilmOutput
 * at width 320, and checks the MP4 track and the SRT text. The clips are added as shots in order
 * and the caption is placed through FilmDrop.text, then edited in one merged step. Frame count,
 * frame rate and picture size are read back from the MP4 with the jcodec demuxer.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.UUID

class FilmExportTest {
    /** Two video clips added as "Video ekle" adds them, a caption as "Altyazı" does; MP4 at 24 fps and SRT out. */
    @Test
    fun filmOfTwoClipsWithCaptionExportsMp4AndSrt() {
        val tmp = Files.createTempDirectory("film").toFile()
        val clips = listOf("a", "b").map { n -> File(tmp, "$n.mp4").also { VideoBench.make(it, 160, 96, 1f) } }
        val f = Film(UUID.randomUUID().toString(), "İki klip", 640, 360)
        val ed = FilmEditor(f, FilmStore())
        clips.forEach { c -> addShot(ed, f, FilmShotTask(c)()!!) }
        // The caption is dropped at 0.5 s, which becomes the SRT start time 00:00:00,500.
        assertTrue(FilmDrop.text(ed, "film:t:" + FilmTextStyle.CAPTION.name, 0.5f))
        // A length of 1.25 s from the 0.5 s start gives the SRT end time 00:00:01,750.
        ed.selText!!.let { x -> ed.editMerged("text:" + x.id) { x.text = "Merhaba dünya"; x.length = 1.25f } }
        assertEquals(2f, ed.total, 0.05f)

        val mp4 = exportFilmOutput(f, ed.projects, mutableIntStateOf(320), mutableFloatStateOf(0f))
        NIOUtils.readableChannel(mp4).use { ch ->
            val t = MP4Demuxer.createMP4Demuxer(ch).videoTracks.single()
            // A 2 s film at 24 fps gives 2 × 24 = 48 frames.
            assertEquals(48, t.meta.totalFrames)
            assertEquals(24.0, t.meta.totalFrames / t.meta.totalDuration, 0.01)
            // The expected height is 176, not the 180 that scaling 640:360 down to width 320 would
            // give, so the exporter's size adjustment is part of what is checked.
            assertEquals(320, t.meta.videoCodecMeta.size.width); assertEquals(176, t.meta.videoCodecMeta.size.height)
        }
        assertEquals("1\n00:00:00,500 --> 00:00:01,750\nMerhaba dünya\n", FilmCaptions.srt(f))
    }
}
