package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.devices.ToneMixerProvider
import kotlin.math.abs

/**
 * The musician tab against the stand-in microphone and MIDI keyboard (stubs/devices), reached as
 * the tab reaches devices: a count-in take goes into the song, the tuner reads the tone.
 */
class MusicianTest {
    private val ms = MusicianState(RecordEngine())

    @AfterEach
    fun close() { ms.dispose(); MusicNav.close() }

    /** The tab opens: devices are listed, the stand-in microphone is chosen. */
    private fun openTab() {
        if (ToneMixerProvider.toneHz() == null) System.setProperty("jointo.mic.tone", "440")
        System.setProperty("jointo.midi.phrase", "60,64,67,72")
        runBlocking { refreshMusicianDevices(ms) }
        val mic = ms.inputs.first { it.name == "Jointo test microphone" }
        ms.deviceId = mic.id; ms.deviceChannels = mic.maxChannels
        if (ms.sampleRate !in mic.sampleRates) ms.sampleRate = mic.sampleRates.first()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    @Test
    fun aTakeWithCountInFromTheStandInMicAndKeyboardGoesIntoTheSong() {
        MusicEntry.newProject("Kayıt deneme")
        val st = MusicNav.editor!!
        // The keyboard plays into a synth track (a new GM track would need the Pro sound library).
        newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck"))
        ms.onTake = { take, midi -> st.change("Kayıt") { p -> MusicRec.place(p, take, midi, st.selTrack, st.playhead.toDouble()) } }
        openTab()
        ms.connectMidi(ms.midiDevices.first { it.name == "Jointo MIDI stand-in" })
        // One bar of count-in at 240 BPM, then a take of about 1.5 s (the panel's record and stop).
        ms.countIn = 1; ms.bpm = 240.0; ms.push()
        ms.engine.record()
        ms.poll(); assertEquals(RecordEngine.State.COUNT_IN, ms.state)
        until("count-in over") { ms.engine.state == RecordEngine.State.RECORDING }
        Thread.sleep(1500)
        val midi = ms.engine.midiNotes()
        val take = ms.engine.stopRecording()!!
        ms.onTake!!(take, midi)
        val secs = take.channels[0].size / take.sampleRate.toDouble()
        assertTrue(secs in 1.0..3.0, "take length $secs s")
        assertTrue(take.channels[0].any { abs(it) > 0.2f }, "the tone was captured")
        assertTrue(midi.any { it.note == 60 }, "the phrase notes: ${midi.map { it.note }}")
        val clips = st.project.tracks.flatMap { it.clips }
        assertTrue(clips.any { it.kind == ClipKind.AUDIO && MusicStore.audio(it.file).isFile }, "the take as an audio clip")
        assertTrue(clips.any { it.kind == ClipKind.NOTES && it.notes.any { n -> n.pitch == 60 } }, "the phrase as notes")
    }

    @Test
    fun theTunerReadsTheStandInTone() {
        openTab()
        ms.push(); ms.engine.startMonitor()
        until("a tuner reading") { ms.poll(); ms.reading != null }
        val r = ms.reading!!
        val hz = ToneMixerProvider.toneHz()!!
        assertEquals(hz, r.hz, hz * 0.01)
        assertEquals(Math.round(69 + 12 * Math.log(hz / ms.a4) / Math.log(2.0)).toInt(), r.midi)
    }

    /** A new sample rate reaches the tuner and the MIDI clock: a 440 Hz tone at 44.1 kHz reads 440, a second is 44 100 frames. */
    @Test
    fun aNewSampleRateReachesTheTunerAndTheMidiClock() {
        val e = ms.engine
        e.configure(e.config.copy(sampleRate = 44100))
        e.midi.sync(0L, 0L)
        assertEquals(44100L, e.midi.frameAt(1_000_000_000L))
        val tone = FloatArray(8192) { Math.sin(2 * Math.PI * 440 * it / 44100).toFloat() }
        assertEquals(440.0, e.tuner.feed(tone)!!.hz, 4.4)
    }
}
