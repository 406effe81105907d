/*
 * Drives the character look editor in off-screen Compose scenes and checks the project state it
 * leaves behind. A preset placed from Home opens as a new project, a redress changes one puppet's
 * hair, the mirror switch adds the right-hand limb, and the skin name field gets width. Clicks
 * call each node's OnClick action directly, and until polls with real sleeps for states reached
 * over several frames. The last two tests write StickNodes and Pivot figure files byte by byte and
 * import them into a blank project.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

/** The character creator's look editor from Home and the studio, its skin builder's mirror switch, and the figure imports. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class CharacterLookTest {
    /** Clicks the clickable that holds [label]. */
    private fun ImageComposeScene.press(label: String) {
        // Takes the last clickable whose own subtree holds text matching label and calls its
        // OnClick action directly, with no pointer events. If nothing matches, the test fails with
        // "no label".
        val b = requireNotNull(nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any(text(label)) }) { "no $label" }
        b.config[SemanticsActions.OnClick].action!!()
        frames()
    }

    private fun ImageComposeScene.until(what: String, ok: () -> Boolean) {
        // Polls for up to 15 s, sleeping 50 ms and rendering one frame each round; once time runs
        // out, check fails the test with the name of what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(50); frames(1) }
    }

    private fun scene(content: @Composable () -> Unit) = ImageComposeScene(1400, 900, Density(1f)) { JointoTheme { content() } }

    private fun blank() = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
        .also { it.frozen = true }

    @Test
    fun aCharacterMadeInTheLookEditorFromHomeBecomesAProject() {
        val store = ProjectStore()
        var opened: Project? = null
        // Home › Animasyon › "Karakter oluştur".
        ShellBus.request = "hub:ANIM:character"
        val s = scene {
            HomeScreen(store, 0, 0, open = { p, _ -> opened = p }, onOpenGuide = {}, filmStore = FilmStore())
            CharacterCreatorHost()
        }
        try {
            s.frames()
            // The creator appears once CharacterStudio.session is set; placing the character
            // clears the session again, as asserted below.
            s.until("the creator") { CharacterStudio.session != null }
            s.press(Characters.presets[3].name)
            s.press(tr("Sahneye ekle"))
            s.until("the project") { opened != null }
        } finally { s.close() }
        val p = opened!!
        assertNull(CharacterStudio.session)
        assertEquals(Characters.presets[3].top, CharacterLook.from(p.rig.puppets.single().look)!!.top)
        // Removes the project this test created from the store.
        store.delete(p)
    }

    @Test
    fun reDressingAPuppetPlacesTheChangedLook() {
        val st = blank()
        st.addCharacter(Characters.newLook())
        // The timeline lane's "Giydir".
        CharacterStudio.redress(st, 0)
        val s = scene { CharacterCreatorHost() }
        try {
            s.frames()
            s.press(CTab.HAIR.label)
            s.press(tr(Characters.item("hair.long")!!.name))
            s.press(tr("Giydir"))
        } finally { s.close() }
        assertNull(CharacterStudio.session)
        // The look read back from puppet 0 carries the chosen hair id.
        assertEquals("hair.long", CharacterLook.from(st.project.rig.puppets[0].look)!!.hair)
    }

    @Test
    fun theMirrorSwitchAddsTheMissingLimbs(@TempDir dir: File) {
        // Images are given only for a torso and a left upper arm; each is a 20 × 60 transparent
        // image with an orange bar.
        val files = listOf("torso", "left_upper_arm").associateWith { slot ->
            File(dir, "$slot.png").also { f ->
                val img = BufferedImage(20, 60, BufferedImage.TYPE_INT_ARGB)
                img.createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(4, 4, 12, 52); dispose() }
                ImageIO.write(img, "png", f)
            }
        }
        // Mirroring is off both when the skin is built and on the editor, so the single click
        // turns it on.
        val edit = SkinEdit(Skins.create("t", files, mirror = false)).also { it.mirror = false }
        val s = scene { Column { SkinOptions(edit) } }
        try {
            s.frames()
            val switch = s.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            switch.config[SemanticsActions.OnClick].action!!()
            s.frames()
        } finally { s.close() }
        // The right upper arm, which had no image, now exists as a mirrored part.
        assertTrue(edit.skin.part("right_upper_arm")!!.mirror)
    }

    @Test
    fun theSkinNameFieldHasRoomBesideThePlaceButton() {
        // The look editor's 380 dp column, opened from the studio (Sahneye ekle shown).
        val edit = SkinEdit(SkinLook("t", ""))
        val s = scene { Column(Modifier.width(380.dp)) { SkinActions(edit, canPlace = true, onSaved = {}, onPlace = {}) } }
        val width = try {
            s.frames()
            s.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText) != null }.boundsInWindow.width
        } finally { s.close() }
        // A width of zero would mean the place button had taken the whole row.
        assertTrue(width > 0f)
    }

    @Test
    fun aStickNodesFigureImportsAsAPuppet(@TempDir dir: File) {
        // Version 200, read raw and big-endian: scale, colour, then the root wrapper and its two nodes.
        val b = ByteArrayOutputStream()
        DataOutputStream(b).apply {
            writeInt(200); writeFloat(1f); writeInt(-1)
            fun node(kids: Int, x: Float, y: Float) {
                writeByte(1); writeInt(0); repeat(6) { writeBoolean(false) }
                writeFloat(x); writeFloat(y); writeFloat(0f); writeFloat(0f); writeFloat(40f)
                writeInt(0); writeInt(4); writeFloat(0f); writeInt(0xFF000000.toInt()); writeInt(0xFF000000.toInt())
                writeInt(kids)
            }
            // Child counts 1, 1 and 0 link the three records into a single chain, which matches
            // the count of 3 asserted below.
            node(1, 0f, 0f); node(1, 0f, 40f); node(0, 30f, 0f)
        }
        // The file's base name, kol, becomes the puppet's name.
        val f = File(dir, "kol.nodes").apply { writeBytes(b.toByteArray()) }
        val st = blank()
        st.importStickNodes(f)
        assertEquals("kol", st.project.rig.puppets.single().name)
        assertEquals(3, st.project.rig.puppets.single().count)
    }

    @Test
    fun aPivotFigureImportsAsAPuppet(@TempDir dir: File) {
        // Flag 0xaf: bare records of parent, length, angle and thickness.
        val parts = listOf(Triple(0, 40f, -Math.PI / 2), Triple(1, 30f, 0.0))
        // Each record is 2 + 4 + 8 + 4 = 18 bytes after a 3-byte head of flag and count, so two
        // parts take 39 bytes.
        val buf = ByteBuffer.allocate(3 + 18 * parts.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(0xaf.toByte()).putShort(parts.size.toShort())
        // Parent index, length, angle in radians and thickness 4, all little-endian.
        for ((par, len, ang) in parts) buf.putShort(par.toShort()).putFloat(len).putDouble(ang).putFloat(4f)
        val f = File(dir, "adam.stk").apply { writeBytes(buf.array()) }
        val st = blank()
        st.importPivotFigure(f)
        assertEquals("adam", st.project.rig.puppets.single().name)
        assertEquals(3, st.project.rig.puppets.single().count)
    }
}
