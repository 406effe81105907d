/*
 * Tests the DJ screen's engine, its library scan and its Pro gate through the screen's own
 * functions. song() builds a short studio song at a given tempo and mixes it down to a file. The
 * deck test loads two such songs, starts the audio, and uses until() to wait for each asynchronous
 * state change of the engine. The scan test checks that folder containment is judged by path and
 * not by text prefix. The gate test checks that the free plan shows the locked toast and creates
 * no recorder.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The DJ screen's jobs on two songs made in the studio, through the screen's own actions. */
class MusicDjTest {
    private fun song(bpm: Int): File = runBlocking {
        // getOrThrow makes a failed build fail the test at once, before the mixdown.
        val p = quickSheetBuild(mutableStateOf("happy"), mutableStateOf(MusicQuick.STYLES[0].key), mutableStateOf(30), mutableStateOf(bpm)).getOrThrow()
        MusicMix.mixdownFile(p)
    }

    /**
     * Polls cond every 50 ms. After 20 seconds, check throws an IllegalStateException whose
     * message names what was awaited; the deadline is only tested while cond is still false.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50) }
    }

    @Test
    fun twoSongsOnTwoDecksShowTheirBpmSyncAndCrossfade() {
        val a = song(100); val b = song(124)
        val engine = DjEngine(4)
        val st = DjScreenState(engine, DjLibrary(File(AppDirs.data, "dj/test-library.json")))
        val scope = CoroutineScope(Dispatchers.Default)
        DjAudio.start(engine) // as the DJ screen does on entry
        try {
            loadTo(st, 0, a.path, scope); loadTo(st, 1, b.path, scope)
            // loadTo does its work on scope, so the tracks appear later; the tempos are only read
            // once both decks hold a track.
            until("both decks loaded") { engine.decks[0].track != null && engine.decks[1].track != null }
            // The deck shows the analysed tempo.
            assertEquals(100.0, engine.decks[0].bpm, 2.0)
            assertEquals(124.0, engine.decks[1].bpm, 2.0)
            engine.play(0); engine.play(1)
            // Syncing deck 1 should pull its 124 BPM down to about deck 0's 100; the wait accepts
            // any difference under 0.5 BPM.
            engine.sync(1, true)
            until("deck B follows deck A") { engine.decks[1].synced && kotlin.math.abs(engine.decks[1].bpm - engine.decks[0].bpm) < 0.5 }
            // The crossfader at either end leaves one deck audible.
            engine.crossfader = 0f
            until("A only") { engine.decks[0].outGain > 0.1f && engine.decks[1].outGain == 0f }
            engine.crossfader = 1f
            until("B only") { engine.decks[1].outGain > 0.1f && engine.decks[0].outGain == 0f }
        } finally {
            // Stops the audio started above even when an assertion or a timeout fails.
            DjAudio.stop()
        }
    }

    @Test
    fun scanningAFolderKeepsASiblingFolderWhoseNameStartsTheSame() {
        // Deleting the folder first means the entries come only from this run's scans.
        val root = File(AppDirs.data, "dj/scan-test").also { it.deleteRecursively() }
        val set = File(root, "set").also { it.mkdirs() }; val set2 = File(root, "set2").also { it.mkdirs() }
        File(set, "a.wav").writeBytes(ByteArray(44)); File(set2, "b.wav").writeBytes(ByteArray(44))
        val lib = DjLibrary(File(root, "library.json"))
        // Scanning set2 first and set second matters: pruning by the path text "set" would drop
        // b.wav.
        lib.scan(set2); lib.scan(set)
        // "set" is a text prefix of "set2", but the song in set2 is not inside set.
        assertEquals(setOf("a.wav", "b.wav"), lib.entries.map { File(it.path).name }.toSet())
    }

    @Test
    fun setRecordingIsLockedOnTheFreePlan() {
        // Clearing both overrides lets DjGate answer without a forced value, which the test
        // expects to be the free plan.
        DjGate.override = null; MusicPro.override = null
        val st = DjScreenState(DjEngine(2), DjLibrary(File(AppDirs.data, "dj/test-library.json")))
        // The top bar's "Set kaydı" button on the free plan.
        assertFalse(DjGate.allowed(DjFeature.SET_RECORDING))
        st.toast.locked(DjFeature.SET_RECORDING, CoroutineScope(Dispatchers.Default))
        // The toast is posted on a Default-dispatcher coroutine, so the test waits before reading
        // its text.
        Thread.sleep(1000)
        assertEquals(djf("Pro ile aç: %s", dj(DjFeature.SET_RECORDING.label)), st.toast.text)
        assertTrue(st.toast.locked)
        assertNull(st.engine.recorder)
    }
}
