package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/** A sound effect and a music bed in an animation, heard in its exported sound. */
class SoundTest {
    /** Level of [hz] in the left channel of [p] between [a] and [b] seconds (Goertzel), 0..1. */
    private fun level(p: Audio.Pcm, hz: Double, a: Float, b: Float): Double {
        val k = 2 * cos(2 * PI * hz / p.rate)
        var s1 = 0.0; var s2 = 0.0
        val from = (a * p.rate).toInt(); val to = (b * p.rate).toInt()
        for (i in from until to) {
            val s = p.data[i * p.ch] / 32768.0 + k * s1 - s2
            s2 = s1; s1 = s
        }
        return 2 * sqrt(maxOf(0.0, s1 * s1 + s2 * s2 - k * s1 * s2)) / (to - from)
    }

    @Test
    fun aSoundEffectAndAMusicBedAreHeardInTheExportedSound() {
        val st = EditorState(Project("sound-test", "Sesli", 160, 120), ProjectStore()).also { it.frozen = true }
        while (st.project.frames.size < 16) st.duplicateFrames(listOf(0))
        // The music sheet's pick of a free built-in track.
        st.setMusic(MusicTrack.HAPPY.res, MusicTrack.HAPPY.label)
        // The sounds tab's click on an effect: added at the playhead.
        st.time = 0.5f
        val pop = Sfx.clip(SfxTrack.UI_POP, st.time)
        st.addClip(pop)
        assertEquals(0.3f, pop.duration, 0.01f)

        val mp4 = Exporter.export(st.project, ExportOpts(side = 160)) {}
        // The exporter embeds the sound as AAC (through ffmpeg here) or leaves it beside the video as WAV.
        val wav = if (!Exporter.hasAudioTrack(mp4)) Exporter.sidecarOf(mp4) else File(mp4.parentFile, "heard.wav").also {
            assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", mp4.path, it.path).inheritIO().start().waitFor())
        }
        val sound = Audio.decode(wav.absolutePath)
        assertNotNull(sound, "the export has sound")
        // The placeholder music is do3 (130.81 Hz) all along; the pop is la3 (220 Hz) from 0.5 s.
        val music = 130.81; val fx = 220.0
        assertTrue(level(sound!!, music, 0.1f, 0.4f) > 0.05, "music at the start")
        assertTrue(level(sound, music, 1.2f, 1.8f) > 0.05, "music at the end")
        assertTrue(level(sound, fx, 0.55f, 0.7f) > 0.1, "the effect where it was placed")
        assertTrue(level(sound, fx, 1.0f, 1.8f) < 0.01, "no effect after it ends")
    }

    @Test
    fun everyCatalogueSoundLoadsAndTheyDifferInPitch() {
        val sfx = SfxTrack.entries.map { assertNotNull(Sfx.pcm(it), it.res); Sfx.duration(it) }
        assertTrue(sfx.all { it > 0.1f })
        MusicTrack.entries.forEach { assertNotNull(Audio.decode(it.res), it.res) }
        // Neighbouring effects are a semitone apart: each one's own pitch is far louder than the next one's.
        val a = Sfx.pcm(SfxTrack.UI_POP)!!; val b = Sfx.pcm(SfxTrack.UI_CLICK)!!
        assertTrue(level(a, 220.0, 0.05f, 0.2f) > 5 * level(a, 233.08, 0.05f, 0.2f))
        assertTrue(level(b, 233.08, 0.05f, 0.2f) > 5 * level(b, 220.0, 0.05f, 0.2f))
    }

    @Test
    fun musicDucksUnderClipsAndMissingSoundsStaySilent() {
        val p = Project("duck-test", "d", 64, 64).also { it.music = MusicTrack.CALM.res }
        val alone = Audio.mix(p, 1_000_000)!!
        p.clips += AudioClip("res:sfx_yok_boyle", "x", 0f, 1f, -1, 1f)
        val under = Audio.mix(p, 1_000_000)!!
        val hz = 130.81 * 1.5
        // With clips present the music plays at 55 %; a clip whose sound is missing adds nothing.
        assertEquals(0.55, level(under, hz, 0.2f, 0.8f) / level(alone, hz, 0.2f, 0.8f), 0.02)
    }
}
