package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

/** The studio's jobs, each run through the functions its Home cards, menus and buttons call. */
class StudioJobsTest {
    /** Home's "Çizgi film" card: a blank project, opened in the studio as Root opens one. */
    private fun newProject(store: ProjectStore): EditorState {
        val p = Templates.create(TemplateKind.BLANK, tr("Yeni proje"), Aspect.SQUARE, 12, -1, null)
        store.save(p)
        val ed = mutableStateOf<EditorState?>(null)
        rootOpen(store, ed, p, null)
        return ed.value!!
    }

    private fun elements(p: Project) = p.frames[0].layers.flatten()

    @Test
    fun aProjectFromHomeIsDrawnKeyedPlayedUndoneSavedAndReopened() {
        val store = ProjectStore()
        val st = newProject(store)
        // Library › Puppets.
        st.addPuppet(PuppetKind.PITIR)
        assertEquals(1, st.project.rig.puppets.size)
        // The shape tool: a circle dragged on the first layer.
        st.layerIndex = 0; st.tool = Tool.SHAPE; st.shape = ShapeKind.CIRCLE
        st.begin(200f, 200f, 10f); st.move(300f, 300f); st.end()
        val shape = elements(st.project).filterIsInstance<Stroke>().single()
        assertEquals(49 * 2, shape.pts.size)
        // The text tool, then the bubble inspector's "Konuşma".
        st.tool = Tool.TEXT
        st.begin(500f, 800f, 10f); st.updateEditText("Merhaba"); st.commitTextEdit()
        val text = elements(st.project).filterIsInstance<TextEl>().single { it.text == "Merhaba" }
        st.selectOnly(text); bindBubble(Bubble.SPEECH, st)
        assertEquals(Bubble.SPEECH, text.bubble)
        // Keys: the whole pose keyed at 0 s and, with an arm raised, at 1 s.
        st.keyMode = true
        st.seek(0); st.keyAll()
        st.time = 1f; st.frameIndex = st.project.frameAt(1f)
        val arm = st.project.rig.puppets[0].start + 1
        st.frame.pose.angles[arm] = 60f; st.keyAll()
        assertEquals(2, st.project.tracks.first { it.isBone && it.bone == arm }.keys.size)
        // Play: the editor's playback loop moves the playhead on each frame.
        st.seek(0); st.playing = true
        val scene = ImageComposeScene(64, 64, Density(1f)) { PlaybackLoop(st) }
        try { for (i in 0..6) scene.render(i * 100_000_000L) } finally { scene.close() }
        assertTrue(st.time > 0.3f, "playhead at ${st.time}")
        st.playing = false
        // Undo takes the second key back, redo brings it again.
        st.undo()
        assertEquals(1, st.project.tracks.first { it.isBone && it.bone == arm }.keys.size)
        st.redo()
        assertEquals(2, st.project.tracks.first { it.isBone && it.bone == arm }.keys.size)
        // Save, then open the stored project again.
        st.saveNow()
        val back = store.load(st.project.id)!!
        assertTrue(back.keyMode)
        assertEquals(1, back.rig.puppets.size)
        assertEquals(Bubble.SPEECH, elements(back).filterIsInstance<TextEl>().single().bubble)
        assertEquals(1, elements(back).count { it is Stroke })
        store.delete(back)
    }

    @Test
    fun aPosterFromATemplateTakesAPhotoFilter() {
        val store = ProjectStore()
        // Home › Templates: a 9:16 celebration card builds the project it opens.
        val t = TemplateCatalog.byId("bday_party@9:16")!!
        val p = TemplateCatalog.build(t)
        store.save(p)
        val st = EditorState(p, store)
        val photo = elements(p).filterIsInstance<ImageEl>().first { it.bone < 0 && it.frame == null }
        st.selectOnly(photo)
        // The inspector's filter tile sets the filter and keeps the photo's other edits.
        val f = PhotoFilters.all.first()
        st.setPhotoEdit(photo, PhotoEdit(filter = f.id), "photo-filter")
        assertEquals(f.id, PhotoEdits.of(photo)?.filter)
        st.saveNow()
        val back = store.load(p.id)!!
        val saved = elements(back).filterIsInstance<ImageEl>().first { it.id == photo.id }
        assertEquals(f.id, PhotoEdits.of(saved)?.filter)
        store.delete(back)
    }

    @Test
    fun aCharacterFromTheCreatorIsPlacedInTheScene() {
        val st = newProject(ProjectStore()).also { it.frozen = true }
        // Animasyon › "Karakter yarat…" opens the creator; Ctrl+Enter places the look.
        CharacterStudio.create(st)
        val s = CharacterStudio.session!!
        place(s, { CharacterStudio.session = null }, mutableStateOf(s.look), mutableStateOf(false))
        assertNull(CharacterStudio.session)
        assertEquals(1, st.project.rig.puppets.size)
        assertTrue(elements(st.project).any { it.bone >= 0 })
    }

    @Test
    fun anEarlierVersionIsRestored() {
        val store = ProjectStore()
        val st = newProject(store)
        History.flush()
        val first = History.list("p", st.project.id).single()
        st.addLayer(); st.saveNow(); History.flush()
        assertEquals(2, History.list("p", st.project.id).size)
        // "Sürümler…" › restore the first version: the added layer is gone, the id stays.
        val id = st.project.id
        assertTrue(st.restoreVersion(first))
        assertEquals(1, st.project.layers.size)
        assertEquals(id, st.project.id)
        History.drop("p", id); store.delete(st.project)
    }

    @Test
    fun theAccessibilityCheckFindsAndFixesFaintText() {
        val st = newProject(ProjectStore()).also { it.frozen = true }
        val e = Bubbles.create(500f, 500f, 1f, 0xFFEEEEEE.toInt(), TextFont.ROUND, Bubble.NONE)
        e.text = "Soluk yazı"; Bubbles.resolve(e, st.project)
        st.frame.layers[0].add(e)
        // Dosya › "Erişilebilirliği denetle…" opens the sheet over the studio; it runs the check.
        val aaa = mutableStateOf(false)
        val report = runBlocking { a11ySheetCheck(st.project, aaa) }!!
        val contrast = report.findings.filter { it.fix == A11yFixKind.CONTRAST }
        assertTrue(contrast.isNotEmpty())
        // "Düzelt": one undo step that darkens the text.
        assertEquals(contrast.size, a11ySheetFix(st, contrast, false))
        assertNotEquals(0xFFEEEEEE.toInt(), elements(st.project).filterIsInstance<TextEl>().single().color)
        val again = runBlocking { a11ySheetCheck(st.project, aaa) }!!
        assertTrue(again.findings.none { it.fix == A11yFixKind.CONTRAST })
    }

    @Test
    fun aPhoneOnThisMachinePairsWithTheTabletSheetAndDraws() {
        val st = newProject(ProjectStore()).also { it.frozen = true }
        st.tool = Tool.BRUSH
        // Pencere › "Telefonu tablet yap" starts the pad server the sheet shows.
        val host = PadHost()
        host.start(st)
        val a = host.address!!
        try {
            Socket("127.0.0.1", a.port).use { sock ->
                sock.soTimeout = 5000
                val out = sock.getOutputStream()
                val lines = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                fun send(o: JSONObject) { out.write((o.toString() + "\n").toByteArray()); out.flush() }
                send(JSONObject().put("t", "hello").put("k", a.key).put("dev", "Test"))
                var m = JSONObject(lines.readLine())
                while (m.optString("t") == "ping") m = JSONObject(lines.readLine())
                assertEquals("ok", m.getString("t"))
                // A stroke from the phone lands on the canvas.
                send(JSONObject().put("t", "d").put("x", 0.2).put("y", 0.2))
                send(JSONObject().put("t", "m").put("x", 0.5).put("y", 0.5))
                send(JSONObject().put("t", "u"))
                val until = System.currentTimeMillis() + 5000
                while (elements(st.project).none { it is Stroke } && System.currentTimeMillis() < until) Thread.sleep(20)
                assertTrue(elements(st.project).any { it is Stroke })
            }
        } finally {
            host.stop()
        }
    }

    @Test
    fun aTextIsDrawnInItsOwnColour() {
        val p = Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null)
        val e = Bubbles.create(500f, 500f, 1f, 0xFF000000.toInt(), TextFont.ROUND, Bubble.NONE)
        e.text = "Merhaba"; Bubbles.resolve(e, p)
        p.frames[0].layers[0].add(e)
        val b = Renderer.bitmap(p, 0, 1000, 1000)
        // Black text on the white page: some pixels around the text are near black.
        val dark = (400 until 600).sumOf { x -> (460 until 540).count { y -> (b.getPixel(x, y) and 0xFF) < 60 } }
        assertTrue(dark > 100, "dark pixels $dark")
    }

    @Test
    fun libraryCardsDropInTheFormTheTimelineTakes() {
        val st = newProject(ProjectStore()).also { it.frozen = true }
        st.addPuppet(PuppetKind.CAT)
        // Effects go by their key, lights by kind, motions by name onto the lane's puppet.
        assertTrue(st.dropPayload("fx:${FxKind.entries.first().key}", 0f))
        assertEquals(1, st.project.fx.size)
        assertTrue(st.dropPayload("light:spot", 0f))
        assertEquals("spot", st.project.scene.lights.single().kind)
        val before = st.project.frames.size
        assertTrue(st.dropPayload("motion:${Motion.WAVE.name}", 0f, puppet = 0))
        assertTrue(st.project.frames.size > before)
        // A name the library never writes is refused.
        assertTrue(!st.dropPayload("fx:${FxKind.entries.first().name}", 0f))
    }

    @Test
    fun aWrongPairingKeyIsTurnedAway() {
        val st = newProject(ProjectStore()).also { it.frozen = true }
        val host = PadHost()
        host.start(st)
        try {
            Socket("127.0.0.1", host.address!!.port).use { sock ->
                sock.soTimeout = 5000
                sock.getOutputStream().write((JSONObject().put("t", "hello").put("k", "wrong").toString() + "\n").toByteArray())
                val lines = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                var m = JSONObject(lines.readLine())
                while (m.optString("t") == "ping") m = JSONObject(lines.readLine())
                assertEquals("no", m.getString("t"))
                assertTrue(host.status !is PadHost.Status.Connected)
            }
        } finally {
            host.stop()
        }
    }
}
