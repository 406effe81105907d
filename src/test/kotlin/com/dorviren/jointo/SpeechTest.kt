/*
 * Drives the speech features from input to result: text to speech writes a WAV with word timings,
 * speech to text turns generated tone files into text, captions and SRT blocks, the subtitle sheet
 * adds captions to a film, and a voice file opens and shuts a puppet's mouth. The helpers build
 * the inputs. tones writes synthetic mono WAVs into this instance's temp directory. sttStandIn
 * points the whisper setting at the stubs executable and sizes the model file. nodes and label
 * find Compose widgets by their text. Every test that transcribes calls sttStandIn first, so that
 * both the executable setting and a model file of the expected size exist.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Speech jobs: text to speech, speech to text, film subtitles and a puppet voiced from a file. */
class SpeechTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own temp
     * directory and reused file names such as iki-ses.wav do not collide.
     */
    private val tmp = Files.createTempDirectory("speech").toFile()

    /** A 44.1 kHz mono WAV of tones (Hz, 0 = silence) each lasting its seconds. */
    private fun tones(name: String, vararg parts: Pair<Double, Double>): File {
        val rate = 44100
        val data = ArrayList<Short>()
        // Each part adds sec × 44100 samples (0.5 s gives 22050), and i starts again at 0 for
        // every part. Tones peak at 12000, about 37 % of the 16-bit range, and a 0 Hz part writes
        // zeros.
        for ((hz, sec) in parts) repeat((sec * rate).toInt()) { i ->
            data += (if (hz == 0.0) 0.0 else 12000 * sin(2 * PI * hz * i / rate)).toInt().toShort()
        }
        // The samples become one channel at 44100 Hz and are written with the app's own
        // Audio.writeWav under tmp.
        return File(tmp, name).also { Audio.writeWav(Audio.Pcm(data.toShortArray(), rate, 1), it) }
    }

    /** whisper-cli is the stand-in (stubs/whisper), found through its setting; the model file only has to be there. */
    private fun sttStandIn() {
        // absolutePath resolves the relative stubs path against the current working directory, so
        // the property holds a full path from here on.
        System.setProperty("jointo.whisper", File("stubs/whisper/whisper-cli").absolutePath)
        val m = Stt.Model.FAST.local
        // Only the length is checked. A missing file is created and a file of another size is
        // resized to Stt.Model.FAST.size bytes, so a later call finds the size already right and
        // writes nothing.
        if (m.length() != Stt.Model.FAST.size) RandomAccessFile(m, "rw").use { it.setLength(Stt.Model.FAST.size) }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(scene: ImageComposeScene): List<SemanticsNode> {
        // Walks every semantics owner depth first, adding parents before their children, so first
        // { } returns the outermost match and last { } the innermost or latest one.
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    /**
     * All Text entries of a node are joined with spaces. A node without text yields "", so
     * comparing it to a label is simply false and never throws.
     */
    private fun SemanticsNode.label() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""

    @Test
    fun speakASentenceToAWav() {
        // From the start: Ses ve Yazı, tab 0 shows the card, which the stand-in voice model makes available.
        SpeechNav.open(0)
        // At density 1, dp and pixels are the same in this 900 × 900 scene.
        val scene = ImageComposeScene(900, 900, Density(1f)) { SpeechHost() }
        try {
            // Four renders 20 ms apart give the composition time to settle before the semantics
            // tree is searched.
            repeat(4) { scene.render(it * 20_000_000L) }
            assertTrue(nodes(scene).any { it.label() == tr("Metinden seslendir") }, "the speech card is shown")
        } finally { scene.close(); SpeechNav.close() }

        // What the card's "WAV olarak kaydet…" runs before the copy to the picked place.
        val (s, f) = Tts.speak("Merhaba, bugün hava çok güzel.", 1f, TtsVoice.KADIN, "ses-ve-yazi") {}
        // The saved file is decoded back. Its rate and its length in seconds must agree with what
        // speak reported in s.
        val wav = Audio.decode(f.absolutePath)!!
        assertEquals(48_000, wav.rate)
        assertEquals(s.duration, wav.seconds, 0.01f)
        assertTrue(s.duration in 1f..4f, "duration ${s.duration}")
        // Any sample above 3000 in magnitude counts as audible output.
        assertTrue(wav.data.maxOf { abs(it.toInt()) } > 3000, "not silent")
        // The expected words are lower-cased and keep their punctuation attached.
        assertEquals(listOf("merhaba,", "bugün", "hava", "çok", "güzel."), s.words.map { it.text })
    }

    @Test
    fun sameSeedSameVoiceAndSpeedShortens() {
        val a = Tts.say("Bir iki üç dört beş.", 1f, 3L)
        // With the same text, speed and seed, the sample arrays must be equal element by element,
        // and changing only the seed must change them.
        assertTrue(a.audio.contentEquals(Tts.say("Bir iki üç dört beş.", 1f, 3L).audio))
        assertFalse(a.audio.contentEquals(Tts.say("Bir iki üç dört beş.", 1f, 4L).audio))
        // At speed 2 the result must be shorter than 0.7 of the speed-1 duration, which is a
        // looser bound than exactly half.
        assertTrue(Tts.say("Bir iki üç dört beş.", 2f, 3L).duration < a.duration * 0.7f)
        // Numbers are read out before they reach the model.
        assertEquals("bir iki üç dört beş.", a.text)
    }

    @Test
    fun transcribeAWavToTextAndSrt() {
        sttStandIn()
        // The layout is 0.5 s of tone, 0.8 s of silence, then 0.5 s of tone. The second tone
        // therefore spans 1.3 s to 1.8 s, which the second block's time pattern allows for.
        val f = tones("iki-ses.wav", 440.0 to 0.5, 0.0 to 0.8, 659.26 to 0.5)
        // The function the pane's "Yazıya çevir" runs.
        val r = transcribeFile(f, mutableStateOf(Stt.Model.FAST), mutableStateOf(null),
            mutableFloatStateOf(0f), mutableStateOf(false)).getOrThrow()
        // The two tones with the gap between them are expected back as two words.
        assertEquals("la4 mi5", r.text)
        // What "Metin olarak kaydet…" and "SRT olarak kaydet…" write.
        val txt = File(tmp, "iki-ses.txt").apply { writeText(r.text) }
        // Caption groups are built from the word timings and then rendered as SRT text.
        val srt = File(tmp, "iki-ses.srt").apply { writeText(Stt.srt(Stt.captions(r.words))) }
        assertEquals("la4 mi5", txt.readText())
        val blocks = srt.readText().trim().split("\n\n").map { it.lines() }
        assertEquals(listOf("1", "2"), blocks.map { it[0] })
        assertEquals(listOf("la4", "mi5"), blocks.map { it[2] })
        // The first tone starts at 0 and lasts 0.5 s, so its range is checked exactly.
        assertEquals("00:00:00,000 --> 00:00:00,500", blocks[0][1])
        assertTrue(Regex("00:00:01,[23]\\d\\d --> 00:00:01,8\\d\\d").matches(blocks[1][1]), blocks[1][1])
    }

    @Test
    fun unreadableAudioIsReportedAsSuch() {
        sttStandIn()
        val bad = File(tmp, "bozuk.wav").apply { writeText("no sound here") }
        // A text file with a .wav name must make transcribe throw Stt.UnreadableAudio.
        assertThrows<Stt.UnreadableAudio> { Stt.transcribe(bad, Stt.Model.FAST) }
    }

    @Test
    fun captionsBreakAtPausesAndSentenceEnds() {
        val w = listOf(Stt.Word("Merhaba", 0f, 0.4f), Stt.Word("dünya", 0.45f, 0.9f),
            Stt.Word("bugün", 1.6f, 2f), Stt.Word("hava", 2.05f, 2.3f), Stt.Word("çok", 2.35f, 2.5f),
            Stt.Word("güzel.", 2.55f, 3f), Stt.Word("Evet", 3.05f, 3.4f))
        // The 0.7 s pause between 0.9 s and 1.6 s starts a new caption, and so does the word
        // ending in a full stop, giving three captions.
        val c = Stt.captions(w)
        assertEquals(listOf("Merhaba dünya", "bugün hava çok güzel.", "Evet"), c.map { it.text })
        assertEquals(1.6f, c[1].start)
        // The second block runs from the first word's start to the last word's end, 1.6 s to 3.0
        // s.
        assertEquals("2\n00:00:01,600 --> 00:00:03,000\nbugün hava çok güzel.",
            Stt.srt(c).split("\n\n")[1])
    }

    @Test
    fun addSubtitlesToAFilm() {
        sttStandIn()
        val film = Film("stt-film", "Altyazılı", 320, 180)
        // The assertions expect captions at 2 s and 3.1 s, because the second tone begins 1.1 s
        // (0.4 + 0.7) into the file.
        val clip = AudioClip(tones("ses.wav", 523.25 to 0.4, 0.0 to 0.7, 392.0 to 0.4).absolutePath, "ses", 2f, 1f, -1, 1.5f)
        film.voices += clip
        val ed = FilmEditor(film, FilmStore(), persist = false)
        // The film screen's "Altyazı ekle" opens this sheet over the film's voice clips.
        val scene = ImageComposeScene(900, 900, Density(1f)) { SubtitleSheet(ed, ed.film.voices) {} }
        try {
            scene.render(0L)
            val make = nodes(scene).first { it.label() == tr("Altyazı oluştur") }
            // The button's click action is invoked directly instead of sending pointer events.
            make.config[SemanticsActions.OnClick].action!!.invoke()
            val until = System.currentTimeMillis() + 20_000
            var n = 1L
            // The captions arrive later, so the loop renders every 50 ms until a text sourced from
            // this clip appears or 20 s pass. On a timeout, the assertions below report what is
            // missing.
            while (film.texts.none { it.source == clip.id } && System.currentTimeMillis() < until) {
                Thread.sleep(50); scene.render(n++ * 50_000_000L)
            }
        } finally { scene.close() }
        // Sorting by start keeps the check independent of the order in which the texts were added.
        val caps = film.texts.filter { it.source == clip.id }.sortedBy { it.start }
        assertEquals(listOf("do5", "sol4"), caps.map { it.text })
        assertEquals(2f, caps[0].start, 0.05f)
        assertEquals(3.1f, caps[1].start, 0.05f)
        // The film's SRT numbers its blocks from 1, and the first one opens at the clip's 2 s.
        assertTrue(FilmCaptions.srt(film).startsWith("1\n00:00:02,000 --> "))
    }

    @Test
    fun voiceAPuppetFromAWavAndItsMouthMoves() {
        val st = EditorState(Project("voice-test", "v", 400, 300), ProjectStore()).also { it.frozen = true }
        st.addPuppet(PuppetKind.PITIR)
        // An animation of 16 frames (2 s at 8 fps) for the voice to play over.
        while (st.project.frames.size < 16) st.duplicateFrames(listOf(0))
        // The file is 0.6 s of tone, 0.6 s of silence and 0.6 s of tone, 1.8 s in all, the clip
        // duration checked below.
        val f = tones("konusma.wav", 300.0 to 0.6, 0.0 to 0.6, 300.0 to 0.6)
        // The voice sheet's "Ses dosyası ekle…" with the first puppet as the speaker.
        assertTrue(st.addVoiceFile(f, 0, null))
        val p = st.project
        val clip = p.clips.single()
        assertEquals(1.8f, clip.duration, 0.01f)
        // The 1e-3 tolerance absorbs float rounding between the frame times and the clip length.
        assertTrue(p.totalSeconds >= 1.8f - 1e-3f, "frames cover the clip")
        val grp = p.rig.puppets[0]
        // The mouth is the first element of frame 0 whose bone belongs to the first puppet and
        // whose role is "mouth", whether it is a Part or an ImageEl.
        val mouth = p.frames[0].layers.flatten().firstOrNull {
            grp.contains(it.bone) && ((it as? Part)?.role == "mouth" || (it as? ImageEl)?.role == "mouth")
        }
        assertNotNull(mouth, "the speaker has a mouth")
        // The level the renderer opens the mouth with, frame by frame over the clip.
        val open = (0 until p.frames.size).map { fi -> Renderer.mouthOpen(p, mouth!!.bone, p.timeOf(fi) + 1e-3f) > Voice.OPEN }
        // at(t) reads the last frame that starts at or before t, which is the frame shown at that
        // moment.
        val at = { t: Float -> open[(0 until p.frames.size).last { p.timeOf(it) <= t }] }
        // The tones sound at 0.3 s and 1.5 s and the silence covers 0.9 s, so the mouth must go
        // open, shut, open.
        assertTrue(at(0.3f) && !at(0.9f) && at(1.5f), "open, shut, open: $open")
    }

    @Test
    fun aFileThatIsNoSoundAddsNothing() {
        val st = EditorState(Project("voice-bad", "v", 400, 300), ProjectStore()).also { it.frozen = true }
        st.addPuppet(PuppetKind.PITIR)
        // A file holding only "x" must make addVoiceFile return false, add no clip and set the
        // error message.
        assertFalse(st.addVoiceFile(File(tmp, "yok.wav").apply { writeText("x") }, 0, null))
        assertTrue(st.project.clips.isEmpty())
        assertEquals(tr("Ses dosyası açılamadı"), st.message)
    }
}
