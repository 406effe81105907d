package com.dorviren.jointo

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.runBlocking
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

class RecordStudioTest {
    /**
     * Three seconds of the screen (Robot on a display; headless, RobotGrab's own synthetic grabber
     * painting a moving bar), the file camera and the tone microphone (JOINTO_MIC_TONE), stopped
     * the way the indicator's stop button does it, filed as a film and exported.
     */
    @Test
    fun threeSecondsOfScreenCameraAndMicBecomeAFilmThatExports() = runBlocking {
        val cams = Files.createTempDirectory("cam").toFile()
        repeat(3) { k ->
            val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = java.awt.Color(40 * k, 120, 200); fillRect(0, 0, 160, 120); dispose() }
            ImageIO.write(img, "png", File(cams, "f$k.png"))
        }
        val t0 = System.nanoTime()
        val grab = if (GraphicsEnvironment.isHeadless()) RobotGrab { r ->
            val x = ((System.nanoTime() - t0) / 10_000_000 % r.width).toInt()
            IntArray(r.width * r.height) { i -> if (i % r.width in x until x + 20) -1 else 0xFF203040.toInt() }
        } else RobotGrab()
        val cam = Cameras.fromFile(cams)
        val opts = RecOpts(RecTarget(RecMode.SCREEN, rect = Rectangle(0, 0, 320, 240)), fps = 15,
            mic = true, cam = RecCam.BUBBLE, camDevice = cam.list().devices.single())
        val s = RecordSession(opts, grab, cam)
        RecControl.session = s
        s.start()
        Thread.sleep(3000)
        val added = RecControl.finish()!!
        assertEquals(null, RecControl.session)

        val film = added.film
        val shot = film.shots.single()
        assertEquals("video", shot.kind)
        assertEquals(3f, shot.seconds, 0.4f)
        assertEquals(1, film.overlays.size)
        val camProject = ProjectStore().load(added.projectIds.single())!!
        assertEquals(film.overlays.single().projectId, camProject.id)
        // The mic ends with the clock: about three seconds of tone, muxed or beside the screen video.
        val screen = File(shot.video!!)
        val voice = File(screen.parentFile, "voice.wav")
        assertEquals(3f, Audio.decode(voice.path)!!.seconds, 0.5f)
        assertTrue(Exporter.hasAudioTrack(screen) || Exporter.sidecarOf(screen).isFile)

        val projects = ProjectStore().list().associateBy { it.id }
        val mp4 = exportFilmOutput(film, projects, mutableIntStateOf(320), mutableFloatStateOf(0f))
        NIOUtils.readableChannel(mp4).use { ch ->
            val t = MP4Demuxer.createMP4Demuxer(ch).videoTracks.single()
            assertEquals(FilmPlayer.frameCount(film, FilmPlayer.layout(film, projects)), t.meta.totalFrames)
            assertEquals(320, t.meta.videoCodecMeta.size.width); assertEquals(240, t.meta.videoCodecMeta.size.height)
        }
    }

    /** Paused ranges come out of the mic, measured from when the mic began; an open pause runs to the end. */
    @Test
    fun pausesAreCutFromTheMic() {
        val wav = File(Files.createTempDirectory("mic").toFile(), "v.wav")
        Audio.writeWav(Audio.Pcm(ShortArray(8000 * 4) { (it / 8000 + 1).toShort() }, 8000, 1), wav)
        // The mic began 0.5 s into the take; paused from 1.5 to 2.5 s, so its second second goes.
        val cut = RecordSession.cutPauses(wav, listOf(doubleArrayOf(1.5, 2.5)), 0.5)!!
        assertEquals(3f, cut.seconds, 0.001f)
        assertEquals(listOf<Short>(1, 3, 4), cut.data.distinct())
        val open = RecordSession.cutPauses(wav, listOf(doubleArrayOf(2.5, Double.NaN)), 0.5)!!
        assertEquals(listOf<Short>(1, 2), open.data.distinct())
    }
}
