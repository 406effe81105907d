package com.dorviren.jointo

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.runBlocking
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.scale.AWTUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin

class FilmEditorJobTest {
    /**
     * The film editor's panels in a user's order: two clips with a dissolve (Geçişler), a title card
     * whose text is typed (inspector), an audio file (Ses › importAudioClip) and a voice-over take
     * (VoiceRecorder → saveVoiceClip, microphone stand-in). The MP4 blends the clips and carries
     * the sound; undo takes the take back.
     */
    @Test
    fun dissolveTitleAudioAndVoiceOverReachTheMp4() {
        val tmp = Files.createTempDirectory("filmed").toFile()
        val f = Film(UUID.randomUUID().toString(), "Yaz-" + UUID.randomUUID().toString().take(6), 640, 360)
        val ed = FilmEditor(f, FilmStore())
        listOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt()).forEachIndexed { i, c ->
            val v = File(tmp, "$i.mp4").also { Exporter.writeMp4(it, 160, 96, 24, 48, {}) { _, px -> px.fill(c) } }
            addShot(ed, f, FilmShotTask(v)()!!)
        }
        val second = ed.selShot!!
        ed.edit { second.transition = Transition.DISSOLVE; second.trSec = 0.5f }
        addShot(ed, f, FilmDrop.shotFor(ed, "film:title")!!)
        val title = ed.selShot!!
        ed.editMerged("title:" + title.id) { title.title = "Yaz tatili" }

        val wav = File(tmp, "muzik.wav")
        Audio.writeWav(Audio.Pcm(ShortArray(44100 * 2) { (8000 * sin(2 * PI * 330 * it / 44100)).toInt().toShort() }, 44100, 1), wav)
        val music = importAudioClip(wav, f, ed)!!
        ed.edit { f.voices.add(music) }
        val rec = VoiceRecorder()
        assertTrue(rec.start(f.id))
        Thread.sleep(1500)
        val take = rec.finish() as VoiceResult.Ok
        runBlocking { saveVoiceClip(ed, f, take, mutableFloatStateOf(1f)) }
        assertEquals(listOf(0f, 1f), f.voices.map { it.start })
        ed.undo(); assertEquals(1, f.voices.size); ed.redo()

        val mp4 = exportFilmOutput(f, ed.projects, mutableIntStateOf(320), mutableFloatStateOf(0f))
        try {
            assertTrue(Exporter.hasAudioTrack(mp4))
            // Frame 48 (2.0 s) sits in the middle of the dissolve: red and blue both show.
            val px = NIOUtils.readableChannel(mp4).use { ch ->
                AWTUtil.toBufferedImage(FrameGrab.createFrameGrab(ch).seekToFramePrecise(48).nativeFrame)
            }.let { it.getRGB(it.width / 2, it.height / 2) }
            assertTrue((px shr 16 and 0xFF) > 60 && (px and 0xFF) > 60, "frame 48: %06x".format(px and 0xFFFFFF))
        } finally {
            mp4.delete()
        }
    }

    /** An undo ends a merged run: the same edit again is a new undo point, so a redo cannot throw it away. */
    @Test
    fun anEditAfterUndoIsNotLostToRedo() {
        val f = Film(UUID.randomUUID().toString(), "Ad", 640, 360)
        val ed = FilmEditor(f, FilmStore(), persist = false)
        ed.edit { f.name = "Bir" }
        ed.editMerged("name") { f.name = "İki" }
        ed.undo(); assertEquals("Bir", f.name)
        ed.editMerged("name") { f.name = "Üç" }
        ed.redo()
        assertEquals("Üç", f.name)
        ed.undo(); assertEquals("Bir", f.name)
    }

    /** Inspector › Animasyon: a duration chip keeps a text's animation within 45% of its length. */
    @Test
    fun aDurationChipStaysWithinTheTextLength() {
        val f = Film(UUID.randomUUID().toString(), "Anim-" + UUID.randomUUID().toString().take(6), 640, 360)
        val ed = FilmEditor(f, FilmStore())
        val x = FilmText("Merhaba", 0f, 1f)
        setFilmSlot(x, AnimSlot.IN, AnimSpec(AnimPreset.forSlot(AnimSlot.IN, true).first()))
        val s = scene { FilmTextAnimSlots(ed, x) }
        try {
            s.frames()
            s.press(trf("%.1f sn", 2.5f))
        } finally { s.close() }
        assertEquals(0.45f, x.anim!!.get(AnimSlot.IN)!!.dur, 0.001f)
    }
}
