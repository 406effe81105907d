/*
 * Drives the music editor screen through an off-screen ImageComposeScene of 1400×900 at density 1,
 * so dp equal pixels and click offsets can be computed from the editor's zoom values. editor()
 * opens a new project through MusicEntry and MusicNav and renders it. Every input helper sends
 * pointer events and then renders three frames 50 ms apart, so state changes and recomposition
 * settle before the assertions. Labels are found by walking the unmerged semantics tree for an
 * exact text match. The last three tests call model functions directly, with no scene.
 */
package com.dorviren.jointo

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Bitmap
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The music editor's window parts, driven through the editor as the mouse drives it (no display needed). */
@OptIn(ExperimentalComposeUiApi::class)
class MusicEditorTest {
    /**
     * The scene clock in nanoseconds; it only ever grows, so each render moves frame time forward.
     */
    private var t = 0L
    private lateinit var scene: ImageComposeScene

    @AfterEach
    fun close() { if (::scene.isInitialized) scene.close(); MusicNav.close() }

    private fun editor(tab: String): MusicEditorState {
        MusicEntry.newProject("Düzenleyici deneme")
        val st = MusicNav.editor!!
        st.tab = tab
        scene = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { MusicEditorScreen(st) } }
        frames()
        return st
    }

    /**
     * 50_000_000 ns is 50 ms, so each call advances the scene by 150 ms over three frames.
     */
    private fun frames() = repeat(3) { scene.render(t); t += 50_000_000L }

    /**
     * Lists the node and all of its descendants depth-first, with the node first.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * first() throws if no node shows exactly that text, so a lookup also works as a check that
     * the text is on screen.
     */
    private fun textNode(s: String) = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
        .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

    /** Top of the timeline: below the tab chips (7 dp chip padding, 6 dp row padding). */
    private fun timelineTop() = textNode(td("Padler")).boundsInWindow.bottom + 13f

    private fun press(at: Offset, right: Boolean = false) {
        scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = !right, isSecondaryPressed = right),
            button = if (right) PointerButton.Secondary else PointerButton.Primary)
        frames()
    }

    /**
     * Four evenly spaced moves, at 25%, 50%, 75% and 100% of the way, with a render after each,
     * make the gesture read as a drag and not a tap.
     */
    private fun drag(from: Offset, to: Offset) {
        press(from)
        for (k in 1..4) {
            scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (k / 4f), buttons = PointerButtons(isPrimaryPressed = true))
            frames()
        }
        release(to)
    }

    private fun release(at: Offset, right: Boolean = false) {
        scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(),
            button = if (right) PointerButton.Secondary else PointerButton.Primary)
        frames()
    }

    @Test
    fun instrumentAndMixerTabsOpenAndTheInstrumentChipSetsTheSound() {
        val st = editor("clip")
        // td gives the localized label; clicking the chip sets the instrument of track 0.
        val chip = textNode(td("Synth")).boundsInWindow.center
        press(chip); release(chip)
        assertEquals("synth", MusicInstrumentSpec.type(st.project.tracks[0].instrument))
        st.tab = "mixer"; frames()
        // The lookup is the assertion: textNode throws if the mixer shows no "Sidechain: –" label.
        textNode(td("Sidechain") + ": –")
    }

    @Test
    fun aClickInThePianoRollAddsANoteADragMovesItAndARightClickDeletesIt() {
        val st = editor("notes")
        newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck")); frames()
        val (_, c) = st.rollTarget()!!
        // One quarter right of the 54 dp key strip, in the middle of the roll.
        val at = Offset(200f + 54f + st.rollZoom * 1.1f, 700f)
        press(at); release(at)
        assertEquals(1, st.project.clip(c.id)!!.second.notes.size)
        assertEquals(1.0, st.project.clip(c.id)!!.second.notes[0].start, 1e-9)
        // Dragging right by two rollZoom widths moves the note's start from 1.0 to 3.0.
        drag(at, at + Offset(st.rollZoom * 2f, 0f))
        assertEquals(3.0, st.project.clip(c.id)!!.second.notes[0].start, 1e-9)
        val moved = at + Offset(st.rollZoom * 2f, 0f)
        press(moved, right = true); release(moved, right = true)
        assertTrue(st.project.clip(c.id)!!.second.notes.isEmpty())
    }

    @Test
    fun thePianoRollOpensOnTheClipsNotesAndKeepsAScrollWhenTheClipIsReopened() {
        val st = editor("mixer")
        newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck"))
        val (_, c) = st.rollTarget()!!
        st.change("Nota") { MusicOps.addNotes(it, c.id, listOf(MNote(36, 0.0, 1.0, 0.9f), MNote(48, 1.0, 1.0, 0.9f))) }
        frames()
        // Pitch p's row is 127 - p, 13 px high, below the roll's top offset.
        assertTrue(listOf(36, 48).all { (127 - it) * 13f - st.rollTop in 0f..500f }, "the notes are in view (top ${st.rollTop})")
        val top = st.rollTop
        // One wheel step down over the roll; the assertion below expects it to add 40 px to
        // rollTop.
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(700f, 700f), scrollDelta = Offset(0f, 1f)); frames()
        // Leaving the notes tab and opening it again checks that the scroll is restored and not
        // recentred on the notes.
        st.tab = "mixer"; frames(); st.tab = "notes"; frames()
        assertEquals(top + 40f, st.rollTop, "the wheel's scroll is kept when the clip is reopened")
    }

    @Test
    fun aPadSoundsWhileItIsHeld() {
        val st = editor("pads")
        val heard = mutableListOf<Int>()
        // The listener may be called off the test thread, so both the writes and the reads go
        // through the list's own lock.
        val sink: (Int, Float) -> Unit = { pad, _ -> synchronized(heard) { heard += pad } }
        MusicPlayer.padListeners.add(sink)
        try {
            // Pad labels count from 1 and indices from 0, so "Pad 6" is index 5.
            val pad = textNode(tdf("Pad %d", 6)).boundsInWindow.center
            // Only the press is sent before waiting, since the pad has to sound while it is held;
            // the release comes after the checks.
            press(pad)
            val end = System.currentTimeMillis() + 5000
            while (synchronized(heard) { 5 !in heard } && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(synchronized(heard) { 5 in heard }, "pad 6 sounded")
            assertEquals(5, st.selPad)
            release(pad)
        } finally {
            MusicPlayer.padListeners.remove(sink)
        }
    }

    @Test
    fun aClipIsMovedAndTrimmedOnTheTimelineAndTheRulerOpensTheSectionMenu() {
        val st = editor("mixer")
        newInstrumentWithClip(st, MusicInstrumentSpec.synth("pluck"))
        val (_, c) = st.rollTarget()!!
        st.change("Nota") { MusicOps.addNotes(it, c.id, listOf(MNote(60, 0.0, 1.0, 0.9f))) }
        st.tab = "mixer"; frames()
        // Lane of the synth track (the second), below the 24 dp ruler, 44 dp a lane.
        val y = timelineTop() + 24f + 44f * 1.5f
        // Grabbing half a bar into the clip and dragging one bar right moves its start from 0 to
        // 1.0.
        drag(Offset(200f + st.zoom * 0.5f, y), Offset(200f + st.zoom * 1.5f, y))
        assertEquals(1.0, st.project.clip(c.id)!!.second.startBar, 1e-9)
        Thread.sleep(400)
        // The right edge, half a bar in.
        drag(Offset(200f + st.zoom * 3f - 2f, y), Offset(200f + st.zoom * 2.5f - 2f, y))
        assertEquals(1.5, st.project.clip(c.id)!!.second.lengthBars, 1e-9)
        // The mixdown follows: the first bar is silent, the note sounds in the second.
        val mix = MusicMix.render(st.project.copy())
        // The number of samples in one bar at 48000 Hz. With the clip now starting at bar 1, bar 0
        // of the left channel must stay below 1e-4.
        val bar = (st.project.barSec * 48000).toInt()
        assertTrue((0 until bar).all { abs(mix.l[it]) < 1e-4f })
        assertTrue((bar until 2 * bar).any { abs(mix.l[it]) > 0.01f })
        Thread.sleep(400)
        // A right click at bar 4.5, 12 px down into the 24 px ruler. The section then chosen is
        // expected at bar 4.0, the bar holding the click.
        val ruler = Offset(200f + st.zoom * 4.5f, timelineTop() + 12f)
        press(ruler, right = true); release(ruler, right = true)
        val item = textNode(td(SectionKind.CHORUS.label)).boundsInWindow.center
        press(item); release(item)
        assertEquals(SectionKind.CHORUS, st.project.sections.single { it.bar == 4.0 }.kind)
    }

    @Test
    fun aTapOnTheStepGridShowsAtOnce() {
        val st = editor("notes")
        newInstrumentWithClip(st, MusicInstrumentSpec.drums("909")); frames()
        val at = Offset(700f, 820f)
        // Renders a new frame and returns the 5×5 block of pixel colours centred on the tap point.
        fun pixels(): List<Int> {
            val bmp = Bitmap.makeFromImage(scene.render(t)); t += 50_000_000L
            return (-2..2).flatMap { dx -> (-2..2).map { dy -> bmp.getColor(at.x.toInt() + dx, at.y.toInt() + dy) } }
        }
        val before = pixels()
        press(at); release(at)
        assertEquals(1, st.rollTarget()!!.second.notes.size)
        // The pixels are read right after the tap's own frames, with no extra wait, so the cell
        // must be redrawn at once.
        assertTrue(pixels() != before, "the tapped cell is drawn filled")
    }

    @Test
    fun aMidiTakeIntoASongWithoutAnInstrumentTrackLandsOnAFreeInstrument() {
        val p = MusicProject(name = "MIDI deneme")
        // The project starts with no tracks, so place has to create an instrument track. The ids
        // it returns must be exactly that track's clips.
        val ids = MusicRec.place(p, null, listOf(MidiNote(60, 100, 0, 0, 24000)), null, 0.0, 48000.0)
        val t = p.tracks.single { it.isInstrument }
        assertTrue(MusicPro.instrumentAllowed(t.instrument))
        assertEquals(ids, t.clips.map { it.id })
    }

    @Test
    fun quantizeOnTheTripletGridSnapsNotesToThatGrid() {
        val p = MusicProject(name = "Nicemle")
        val t = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("pluck"))
        val c = MusicOps.addNotesClip(p, t.id, notes = listOf(MNote(60, 0.16, 0.1, 0.9f)))
        // The toolbar's quantize chip sends the grid as its label.
        MusicOps.editNotes(p, c.id, NoteSel(), JSONObject().put("quantize", MusicNotes.gridLabel(1.0 / 6)))
        assertEquals(1.0 / 6, p.clip(c.id)!!.second.notes[0].start, 1e-9)
    }

    @Test
    fun aCopiedSongKeepsItsOwnSession() {
        val p = MusicProject(name = "Oturum", sessionJson = JSONObject().put("bpm", 120))
        // Changing the copy's session JSON must leave the original's bpm at 120, so the copy
        // cannot share the JSONObject.
        val copy = p.copy()
        copy.sessionJson!!.put("bpm", 90)
        assertEquals(120, p.sessionJson!!.getInt("bpm"))
    }
}
