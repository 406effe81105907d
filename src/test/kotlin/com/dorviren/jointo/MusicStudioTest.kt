package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.sound.midi.MidiSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/** The music studio's jobs, through the functions the editor's buttons call. */
class MusicStudioTest {
    @AfterEach
    fun unpaid() { MusicPro.override = null; MusicNav.close() }

    private fun out(name: String) = File(AppDirs.output, name).also { it.parentFile.mkdirs(); it.delete() }

    /** Notes panel: a drum track tapped on the step grid and a synth track with a chord, arpeggiated. */
    private fun song(): MusicEditorState {
        MusicEntry.newProject("Deneme şarkı")
        val st = MusicNav.editor!!
        newInstrumentWithClip(st, MusicInstrumentSpec.drums("909"))
        val (dt, dc) = st.rollTarget()!!
        for (q in listOf(0.0, 1.0, 2.0, 3.0)) stepGridToggle(st, dt, dc, 36, q, 0.25, false)
        stepGridToggle(st, dt, dc, 38, 1.0, 0.25, false)
        newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck"))
        val (_, c) = st.rollTarget()!!
        st.change("Akor ekle") { MusicOps.addChord(it, c.id, "I", rollCursorQ(st, c), 4.0) }
        st.change("Arpejiyatör") { arpMenuApply(c, st, MusicTheory.ArpMode.UP, it) }
        return st
    }

    @Test
    fun songWithDrumsChordAndArpeggioIsMixedExportedAndReopened() {
        val st = song()
        val p = st.project
        val (drums, synth) = p.tracks.filter { it.isInstrument }
        assertEquals(5, drums.clips[0].notes.size)
        val arp = synth.clips[0].notes
        // The three chord notes start together; arpeggiated, every note has its own start.
        assertTrue(arp.size >= 3 && arp.map { it.start }.distinct().size == arp.size, "arpeggio ${arp.map { it.start }}")
        val dry = MusicMix.render(p.copy())
        // Mixer: the EQ knob and the reverb send, as the knobs write them (one undo step).
        st.beginGesture()
        synth.eq.high = 9f; synth.sendA = 0.8f; p.busA.reverb = 0.9f
        st.endGesture("EQ")
        val wet = MusicMix.render(st.project.copy())
        val diff = dry.l.indices.sumOf { i -> abs(dry.l[i] - (wet.l.getOrElse(i) { 0f })).toDouble() }
        assertTrue(diff > 1.0, "EQ and reverb change the mix ($diff)")
        assertTrue(st.canUndo)

        // The free plan's own format, then M4A and MIDI as a Pro user (the test's own call).
        val mp3 = MusicMix.export(st.project, out("deneme.mp3"), MusicMix.Format.MP3)
        assertTrue(mp3.length() > 1000)
        MusicPro.override = true
        val m4a = MusicMix.export(st.project, out("deneme.m4a"), MusicMix.Format.M4A)
        assertEquals("ftyp", String(m4a.readBytes().copyOfRange(4, 8)))
        val mid = out("deneme.mid")
        exportSheetWork(mid, st.project, mutableStateOf("midi"), mutableStateOf(0f)).getOrThrow()
        assertEquals(2, MidiSystem.getSequence(mid).tracks.count { t -> (0 until t.size()).any { t.get(it).message.status and 0xF0 == 0x90 } })
        MusicPro.override = null
        val pkg = exportSheetWork(out("deneme.jointomusic"), st.project, mutableStateOf("jointomusic"), mutableStateOf(0f)).getOrThrow()

        // The music home's "Proje paketi…" opens it again as a new project in the editor.
        val back = runBlocking { musicHomeOpenPackage(pkg) }.getOrThrow()
        assertEquals(back, MusicNav.editor!!.project)
        assertTrue(back.id != p.id)
        assertEquals(st.project.tracks.map { t -> t.clips.sumOf { it.notes.size } }, back.tracks.map { t -> t.clips.sumOf { it.notes.size } })
        assertEquals(9f, back.tracks.last().eq.high)
    }

    @Test
    fun aRepeatedNoteOnASynthKeepsSoundingAfterThePreviousOneEnds() {
        val p = MusicProject(name = "t", bpm = 120.0)
        val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("supersaw_lead"))
        // Two C4 notes back to back: the first ends on the frame where the second starts (2 s).
        MusicOps.addNotesClip(p, t.id, 0.0, 2.0, notes = listOf(MNote(60, 0.0, 4.0), MNote(60, 4.0, 4.0)))
        val mix = MusicMix.render(p, toSec = 4.0)
        fun loud(fromSec: Double) = (0 until 24000).sumOf { abs(mix.l[(fromSec * 48000).toInt() + it]).toDouble() }
        // Half a second into each note; the release of the first must not silence the second.
        assertTrue(loud(3.0) > loud(1.0) * 0.5, "first ${loud(1.0)}, second ${loud(3.0)}")
    }

    @Test
    fun aThirdNoteOnATwoVoiceSynthTakesTheOldestNotesVoice() {
        val p = MusicProject(name = "t", bpm = 120.0)
        // Two voices of a plain sine with a half-second attack.
        val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("").put("polyphony", 2)
            .put("osc1", JSONObject().put("wave", "sine")).put("ampEnv", JSONObject().put("a", 0.5)))
        // C4 held from 0 s, E4 from 1 s, and G4 at 1.125 s while E4 is still rising: G4 takes C4's voice.
        MusicOps.addNotesClip(p, t.id, 0.0, 2.0, notes = listOf(MNote(60, 0.0, 8.0), MNote(64, 2.0, 6.0), MNote(67, 2.25, 5.75)))
        val mix = MusicMix.render(p, toSec = 3.0)
        // Level of [hz] in the left channel from 2 s to 3 s (Goertzel).
        fun level(hz: Double): Double {
            val k = 2 * cos(2 * PI * hz / 48000)
            var s1 = 0.0; var s2 = 0.0
            for (i in 96000 until 144000) { val s = mix.l[i] + k * s1 - s2; s2 = s1; s1 = s }
            return sqrt(maxOf(0.0, s1 * s1 + s2 * s2 - k * s1 * s2))
        }
        assertTrue(level(329.63) > 5 * level(261.63), "E4 ${level(329.63)}, C4 ${level(261.63)}")
    }

    @Test
    fun wavExportAndLoudnessTargetStopAtTheGateWhenUnpaid() {
        val st = song()
        val e = assertThrows(MusicProLocked::class.java) { MusicMix.export(st.project, out("x.wav"), MusicMix.Format.WAV) }
        assertEquals(MusicFeature.LOSSLESS_EXPORT, e.feature)
        assertTrue(e.message!!.contains("Jointo Pro"))
        assertEquals(MusicPro.lockedText(MusicFeature.MASTERING), runBlocking { musicLoudnessTarget(st, -14.0) })
        assertNull(st.project.lufsTarget)
        // Paid, the same target is reached within the loudness meter's tolerance.
        MusicPro.override = true
        runBlocking { musicLoudnessTarget(st, -14.0) }
        assertEquals(-14.0, st.project.lufsTarget)
        assertEquals(-14.0, MusicLoudness.measure(st.project).integrated, 0.6)
    }

    @Test
    fun quickSongFromAMoodOpensInTheComposer() {
        val busy = mutableStateOf(true); val err = mutableStateOf("")
        runBlocking { quickSheetRun(mutableStateOf("happy"), mutableStateOf(MusicQuick.STYLES[0].key), mutableStateOf(30), mutableStateOf(null), busy, err) }
        assertEquals("", err.value)
        val st = MusicNav.editor!!
        assertEquals(MusicMode.COMPOSER.key, st.mode)
        assertTrue(st.project.tracks.size >= 3 && st.project.tracks.sumOf { t -> t.clips.sumOf { it.notes.size } } > 20)
        assertTrue(MusicMix.render(st.project).l.any { abs(it) > 0.05f }, "the quick song is audible")
    }

    @Test
    fun songBecomesAnAnimationsSoundtrack() {
        val anim = Templates.create(TemplateKind.BLANK, "Film müziği deneme", Aspect.SQUARE, 12, -1, null)
        OpsHub.store.save(anim)
        val st = song()
        val busy = mutableStateOf<String?>("…")
        runBlocking { addToSheetInBackground(st.project, "project", anim.id, busy, st, anim.name) }
        assertNull(busy.value)
        val music = OpsHub.store.load(anim.id)!!.music
        assertNotNull(music, st.message)
        assertTrue(File(music!!).length() > 48000, "the mixdown WAV")
    }
}
