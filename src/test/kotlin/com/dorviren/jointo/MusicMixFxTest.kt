/*
 * Renders the music host or editor in an off-screen ImageComposeScene and drives it with pointer
 * events. Each effect is checked through the project model and its rendered mixdown. frames()
 * first drains the Swing event queue, so work that the bridge and the inbox posted there is
 * applied before each of its three renders. energy() sums the absolute samples of each channel,
 * which allows mixes to be compared before and after a control is moved. The two phone tests reach
 * the app through MusicBridge. One hands over a session and opens it from the home notice; the
 * other opens the live WebSocket, records pads and checks the new track and tempo.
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
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.math.abs

/**
 * The music editor's automation lane, mixer card controls and FX sounds, and the music home's
 * recording notice and a phone's live session, driven as the mouse and the phone drive them.
 */
@OptIn(ExperimentalComposeUiApi::class)
class MusicMixFxTest {
    private var t = 0L
    private lateinit var scene: ImageComposeScene

    @AfterEach
    fun close() { if (::scene.isInitialized) scene.close(); MusicNav.close(); MusicInbox.notice = null }

    private fun show(): ImageComposeScene =
        ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { MusicHost() } }.also { scene = it; frames() }

    private fun editor(tab: String): MusicEditorState {
        MusicEntry.newProject("Karıştırma deneme")
        val st = MusicNav.editor!!
        st.tab = tab
        show()
        return st
    }

    /** Runs what the bridge and the inbox queued on the Swing thread, then draws. */
    private fun frames() = repeat(3) { SwingUtilities.invokeAndWait {}; scene.render(t); t += 50_000_000L }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun textNodes(s: String) = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
        .filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

    private fun click(at: Offset, right: Boolean = false) {
        val b = if (right) PointerButton.Secondary else PointerButton.Primary
        scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = !right, isSecondaryPressed = right), button = b)
        frames()
        scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = b)
        frames()
    }

    /**
     * last() picks the node placed last in the tree walk, such as the M button on the last track
     * card.
     */
    private fun click(text: String) = click(textNodes(text).last().boundsInWindow.center)

    private fun drag(from: Offset, to: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, from, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
        frames()
        for (k in 1..4) {
            scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (k / 4f), buttons = PointerButtons(isPrimaryPressed = true))
            frames()
        }
        scene.sendPointerEvent(PointerEventType.Release, to, buttons = PointerButtons(), button = PointerButton.Primary)
        frames()
    }

    /** Left and right energy of the mixdown. */
    private fun energy(st: MusicEditorState): Pair<Double, Double> =
        MusicMix.render(st.project.copy()).let { m -> m.l.sumOf { abs(it).toDouble() } to m.r.sumOf { abs(it).toDouble() } }

    @Test
    fun anAutomationPointIsAddedDraggedAndDeletedWithARightClick() {
        val st = editor("auto")
        // Bar 1 of the lane: the 200 dp track list and the lane's 236 dp axis box (plus 1 px) to its left.
        val y = 600f
        // The lane's bars start at 200 + 237 = 437 px, and zoom is one bar's width, so this point
        // is bar 1.
        val at = Offset(200f + 237f + st.zoom, y)
        fun points() = st.project.masterAuto.singleOrNull { it.target == "fx.lowpass" }?.points?.map { it.bar } ?: emptyList()
        click(at)
        assertEquals(listOf(1.0), points())
        // Dragging by one zoom width moves the point from bar 1.0 to 2.0.
        drag(at, at + Offset(st.zoom, 0f))
        assertEquals(listOf(2.0), points())
        // A right click where the point now sits removes it, leaving the list empty.
        click(at + Offset(st.zoom, 0f), right = true)
        assertEquals(emptyList<Double>(), points())
    }

    @Test
    fun aTracksFaderPanMuteAndSoloChangeTheMix() {
        val st = editor("mixer")
        // Adding an impact at bar 0 creates the FX track, which becomes the last track.
        st.change("Impact") { MusicFxSounds.add(it, null, MusicFxSounds.Kind.IMPACT, 0.0) }
        frames()
        val (l0, r0) = energy(st)
        // The FX track's card is the last: its fader sits left of its level, its pan slider under it.
        val db = textNodes(dbText(1f)).last().boundsInWindow
        click(Offset(db.left + 139f, db.bottom + 17f))
        val (l1, r1) = energy(st)
        // Before the click the left energy is above a tenth of r1; after it, it is below, which
        // shows the sound moved right.
        assertTrue(l1 < r1 / 10 && l0 > r1 / 10, "panned right ($l0, $r0 → $l1, $r1)")
        // Dragging the fader, 30 px left of the label, down by 40 px lowers the track's gain.
        drag(Offset(db.left - 30f, db.top + 20f), Offset(db.left - 30f, db.top + 60f))
        val gain = st.project.tracks.last().gain
        // Exactly one label must show the text of the new gain.
        assertEquals(1, textNodes(dbText(gain)).size, "the card shows the new level")
        val (_, r2) = energy(st)
        // The right energy must at least halve, while staying non-negative.
        assertTrue(r2 in 0.0..r1 / 2, "the fader turns it down ($r1 → $r2)")
        // The last M is the FX card's, and the other tracks are empty, so muting it silences the
        // whole mix. The second click unmutes it.
        click("M")
        assertEquals(0.0 to 0.0, energy(st))
        click("M")
        // Soloing the empty first track leaves every other track unheard, so the mix is silent
        // again.
        click(textNodes("S").first().boundsInWindow.center) // solo the first, empty track
        assertEquals(0.0 to 0.0, energy(st))
    }

    @Test
    fun theFxTabAddsARiserThatIsHeard() {
        val st = editor("fx")
        click(td(MusicFxSounds.Kind.RISER.label))
        // The riser lands on the FX track, found by its localized name, as its only clip.
        val fx = st.project.tracks.single { it.name == td("Efektler") }
        assertEquals(td(MusicFxSounds.Kind.RISER.label), fx.clips.single().name)
        val mix = MusicMix.render(st.project.copy())
        // It rises: the last of its four bars is louder than the first.
        val bar = (st.project.barSec * 48000).toInt()
        fun loud(b: Int) = (b * bar until (b + 1) * bar).sumOf { abs(mix.l[it]).toDouble() }
        // Bar 3 must be over four times as loud as bar 0 and above an absolute floor of 1.0, so
        // two near-silent bars cannot pass.
        assertTrue(loud(3) > loud(0) * 4 && loud(3) > 1.0, "riser ${loud(0)} → ${loud(3)}")
    }

    @Test
    fun aPhoneRecordingShowsItsNoticeOnTheMusicHomeAndOpens() {
        MusicNav.openHome()
        show()
        // The phone's files are in the inbox; the session comes in as the bridge's PUT hands it over.
        val (s, files) = MusicDemo.session("Telefon kaydı", 96.0)
        // The files are copied into the inbox first, so they are already in place when putSession
        // hands the session over.
        for ((n, f) in files) f.copyTo(File(MusicStore.inboxDir, n), overwrite = true)
        // The JSON putSession returns carries the new project's id under "project".
        val pid = MusicBridge.putSession(s.id, s.toJson().toString(), null).getString("project")
        frames()
        assertEquals(1, textNodes(td("Telefondan yeni kayıt")).size)
        click(td("Aç"))
        val end = System.currentTimeMillis() + 5000
        // The editor opens some time after the click; the loop keeps rendering while it waits, up
        // to 5 seconds.
        while (MusicNav.editor == null && System.currentTimeMillis() < end) { Thread.sleep(50); frames() }
        assertEquals(pid, MusicNav.editor?.project?.id)
    }

    @Test
    fun aPhonesLiveSessionOpensItsProjectAndItsTakeAndTempoLandInTheOpenSong() {
        val p = MusicDemo.project()
        MusicNav.openHome()
        show()
        // bridgeSheetStart starts the bridge; if it fails, lastError becomes the assertion's
        // message.
        assertTrue(bridgeSheetStart(), MusicBridge.lastError)
        val inbox = LinkedBlockingQueue<JSONObject>()
        // The token goes in a bearer header. Each text message is parsed into inbox, and
        // request(1) asks the socket for the next one.
        val ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Bearer " + MusicBridge.newToken())
            .buildAsync(URI("ws://127.0.0.1:${MusicBridge.port}/audio/v1/live"), object : WebSocket.Listener {
                override fun onText(w: WebSocket, data: CharSequence, last: Boolean): java.util.concurrent.CompletionStage<*>? {
                    inbox.add(JSONObject(data.toString())); w.request(1); return null
                }
            }).get(5, TimeUnit.SECONDS)
        try {
            fun send(o: String) { ws.sendText(o, true).get() }
            send(JSONObject().put("t", "hello").put("session", p.id).put("device", "Test telefonu").toString())
            // Discards messages until one has t = "ready"; poll gives null after 5 seconds, and !!
            // then fails the test.
            while (inbox.poll(5, TimeUnit.SECONDS)!!.getString("t") != "ready") Unit
            frames()
            val st = MusicNav.editor!!
            assertEquals(p.id, st.project.id)
            val before = st.project.tracks.size
            send("""{"t":"transport","bpm":100}""")
            send("""{"t":"rec","on":true}""")
            // Four pads are hit 120 ms apart between the rec on and rec off messages.
            for (i in 0..3) { send("""{"t":"pad","i":$i,"v":0.9,"on":true}"""); Thread.sleep(120) }
            send("""{"t":"rec","on":false}""")
            val end = System.currentTimeMillis() + 5000
            // The take arrives as one new track; the loop waits for the count to change, up to 5
            // seconds.
            while (st.project.tracks.size == before && System.currentTimeMillis() < end) { Thread.sleep(50); frames() }
            assertEquals(before + 1, st.project.tracks.size)
            assertEquals(100.0, st.project.bpm)
            // canUndo shows that the take went through the editor's undo history.
            assertTrue(st.canUndo)
        } finally {
            // abort drops the socket without a close handshake, and stop shuts the bridge down
            // before the next test.
            ws.abort(); MusicBridge.stop()
        }
    }
}
