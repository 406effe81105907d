package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.AWTUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO

/**
 * ImageComposeScene and its sendPointerEvent call are experimental Compose UI API, so they need
 * this opt-in.
 */
@OptIn(ExperimentalComposeUiApi::class)
class FilmTrimRegionTest {
    /**
     * A PNG added from the Medya tab (importScene, then FilmMedia.stillShot) is a three-second shot;
     * its head and tail edges dragged as the timeline's edges drag them (FilmEditor.begin,
     * TrimState, commit) take 1.5 s off, which the export shows in the photo's colour; each drag
     * is one undo step.
     */
    @Test
    fun aPhotoShotTrimmedAtBothEdgesExportsShorter() {
        // The photo is a solid colour of red 30, green 170, blue 130, so any exported frame from
        // it can be recognised by its channels.
        val png = File(Files.createTempDirectory("photo").toFile(), "yesil.png")
        val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(30, 170, 130); fillRect(0, 0, 320, 180); dispose() }
        ImageIO.write(img, "png", png)
        val f = Film(UUID.randomUUID().toString(), "Foto-" + UUID.randomUUID().toString().take(6), 640, 360)
        val ed = FilmEditor(f, FilmStore())
        val store = ProjectStore()
        val p = importScene(store, f, png)!!
        // The imported project is added to the editor's projects map, which is also the map passed
        // to exportFilmOutput.
        ed.projects = ed.projects + (p.id to p)
        addShot(ed, f, FilmMedia.stillShot(p))
        // The untrimmed shot length is the baseline that both trim assertions measure against.
        val whole = ed.segs.single().length

        // Each call wraps its steps between begin and commit. The segment is read again on every
        // step instead of being held, and each applied step is followed by a preview.
        fun drag(head: Boolean, vararg stepsSec: Float) {
            val s = ed.segs.single().shot
            ed.begin(); TrimState.start(s)
            stepsSec.forEach { TrimState.apply(ed, s, ed.segs.single(), head, it); ed.preview() }
            ed.commit()
        }
        // Two head steps of 0.25 s take 0.5 s off the start.
        drag(true, 0.25f, 0.25f)
        // Two tail steps of -0.5 s take 1.0 s off the end, so the total cut is 0.5 + 1.0 = 1.5 s.
        drag(false, -0.5f, -0.5f)
        assertEquals(whole - 1.5f, ed.segs.single().length, 0.05f)

        val mp4 = exportFilmOutput(f, ed.projects, mutableIntStateOf(320), mutableFloatStateOf(0f))
        try {
            NIOUtils.readableChannel(mp4).use { ch ->
                assertEquals(FilmPlayer.frameCount(f, ed.segs), MP4Demuxer.createMP4Demuxer(ch).videoTracks.single().meta.totalFrames)
            }
            val px = NIOUtils.readableChannel(mp4).use { ch ->
                AWTUtil.toBufferedImage(FrameGrab.createFrameGrab(ch).seekToFramePrecise(5).nativeFrame)
            }.let { it.getRGB(it.width / 2, it.height / 2) }
            // Green 170 is above 120 and red 30 is below 90, so the pixel matches the photo's
            // colour and not a blank frame.
            assertTrue((px shr 8 and 0xFF) > 120 && (px shr 16 and 0xFF) < 90, "frame 5: %06x".format(px and 0xFFFFFF))
        } finally {
            mp4.delete()
        }
        ed.undo()
        // Undo takes back only the later tail drag, so the head drag's 0.5 s stays trimmed.
        assertEquals(whole - 0.5f, ed.segs.single().length, 0.05f)
    }

    /**
     * The region picker's drag as RegionPickerWindow installs it (RegionPickerDragHandler, here at
     * density 2) sets RecControl.picked in screen units and ends picking; the sheet's start
     * (startRecordingFromSheet in region mode) records that region at its size.
     */
    @Test
    fun aDraggedRegionIsRecordedAtItsSize() = runBlocking {
        // With no display, a 640 by 480 rectangle at the origin stands for the screen bounds.
        val b = if (GraphicsEnvironment.isHeadless()) Rectangle(0, 0, 640, 480)
            else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        val a = mutableStateOf<Offset?>(null)
        val c = mutableStateOf<Offset?>(null)
        // Clearing picked and setting picking ensures the assertions see only this drag's result
        // and its ending of picking.
        RecControl.picked = null; RecControl.picking = true
        // At density 2 the 400 by 300 pixel scene is 200 by 150 units, which is why the drag's
        // pixels halve in the assertion.
        val scene = ImageComposeScene(400, 300, Density(2f)) {
            Box(Modifier.fillMaxSize().pointerInput(b, RegionPickerDragHandler(a, c, b)))
        }
        var t = 0L
        // Each call renders two frames and advances the clock 20 ms per frame, so the pointer
        // events sent before it get processed.
        fun frames() = repeat(2) { scene.render(t); t += 20_000_000L }
        try {
            frames()
            val down = PointerButtons(isPrimaryPressed = true)
            // The pointer moves to the start point before pressing, so the press lands where the
            // drag begins.
            scene.sendPointerEvent(PointerEventType.Move, Offset(40f, 40f)); frames()
            scene.sendPointerEvent(PointerEventType.Press, Offset(40f, 40f), buttons = down, button = PointerButton.Primary)
            (1..10).forEach { i -> scene.sendPointerEvent(PointerEventType.Move, Offset(40f + 32f * i, 40f + 19.2f * i), buttons = down); frames() }
            // The release point equals the tenth move step: 40 + 32 × 10 = 360 and 40 + 19.2 × 10
            // = 232. In units that is a drag from 20,20 to 180,116, so the box is 160 wide and 96
            // high.
            scene.sendPointerEvent(PointerEventType.Release, Offset(360f, 232f), buttons = PointerButtons(), button = PointerButton.Primary)
            frames()
        } finally {
            scene.close()
        }
        val picked = RecControl.picked!!
        assertEquals(false, RecControl.picking)
        // The box is the drag's, in screen units (half the scene's pixels, from the bounds' corner).
        assertTrue(picked.x >= b.x + 20 && picked.x + picked.width <= b.x + 200 && picked.width > 100 && picked.height > 60, "$picked")

        val films = FilmStore()
        // The sheet is started in REGION mode with the picked rectangle. The assertion after it
        // checks that the session's target is exactly that rectangle.
        startRecordingFromSheet(
            Prefs.of("jointo"), null, picked, MocapEngine(), films, null, {},
            mutableStateOf(RecMode.REGION), mutableStateOf(RecCam.NONE), mutableStateOf(false),
            mutableIntStateOf(15), mutableIntStateOf(1080), mutableStateOf(true),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(RecShape.entries.first()),
            mutableStateOf(OverlayPlace.entries.first()), mutableFloatStateOf(1f), mutableStateOf(false),
        )
        val opts = RecControl.session!!.opts
        assertEquals(picked, opts.target!!.rect)
        // Headless tests grab the screen through RobotGrab's own supplier, as RecordStudioTest does.
        val s = if (!GraphicsEnvironment.isHeadless()) RecControl.session!!
            else RecordSession(opts, RobotGrab { r -> IntArray(r.width * r.height) { 0xFF2060A0.toInt() } }, null)
        // The session in RecControl is replaced, so RecControl.finish ends the session that is
        // started here.
        RecControl.session = s
        s.start()
        Thread.sleep(2000)
        // After about 2 s of recording, the session must not have recorded an error.
        assertEquals(null, s.error)
        val film = RecControl.finish()!!.film
        // The expected video size is the picked size after Exporter.supportedSize adjusts it, not
        // the raw rectangle.
        val (w, h) = Exporter.supportedSize(picked.width, picked.height)
        // The take joins the film open in the app, if any; its shot is the one recorded into the session's folder.
        NIOUtils.readableChannel(File(film.shots.single { it.video?.startsWith(s.dir.path) == true }.video!!)).use { ch ->
            val size = MP4Demuxer.createMP4Demuxer(ch).videoTracks.single().meta.videoCodecMeta.size
            assertEquals(w, size.width); assertEquals(h, size.height)
        }
    }
}
