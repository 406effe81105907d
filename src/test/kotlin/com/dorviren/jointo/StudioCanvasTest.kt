/*
 * Drives the studio canvas, the editor screen and the skin stage off-screen, and checks what
 * typing, actions and inspector controls do to the EditorState and its project. Each test starts
 * from a frozen blank square project made by blank(). Scenes advance through frames(), which
 * renders four times and moves the shared clock t forward 50 ms per render, so every later render
 * gets a later time. Widgets are found in the unmerged semantics tree and driven through their
 * SetText, SetProgress or OnClick actions instead of pointer input. The light tests compare
 * Renderer bitmaps taken before and after a light is added. The key test swaps the global
 * Shortcuts handler and then restores it.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The studio canvas and what sits on it: typed text, messages, lights; the skin preview; keys while typing. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class StudioCanvasTest {
    /**
     * The clock is never reset within a test, so a second scene continues from where the first one
     * stopped.
     */
    private var t = 0L

    private fun ImageComposeScene.frames() = repeat(4) { render(t); t += 50_000_000L }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * The unmerged tree keeps text inside buttons and fields as separate nodes, so their own
     * actions and texts can be found.
     */
    private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }

    /**
     * Only a whole Text entry equal to s counts; a partial match does not.
     */
    private fun ImageComposeScene.shows(s: String) =
        nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

    private fun blank() = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
        .also { it.frozen = true }

    private fun studio(st: EditorState) = ImageComposeScene(1400, 900, Density(1f)) {
        JointoTheme { EditorScreen(st, ProjectStore(), onBack = {}, onSaveOpen = { _, _ -> }) }
    }

    @Test
    fun aTextPlacedWithTheTextToolIsTypedIntoItsFieldOnTheCanvas() {
        val st = blank()
        st.tool = Tool.TEXT
        // With the text tool active, begin at (500, 500) places a text whose field the canvas then
        // shows.
        st.begin(500f, 500f, 10f)
        val scene = ImageComposeScene(800, 800, Density(1f)) {
            CanvasView(st, 1f, Offset.Zero, { _, _ -> }, Modifier.fillMaxSize())
        }
        try {
            scene.frames()
            // The first node that accepts SetText is the canvas's text field.
            val field = scene.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            field.config[SemanticsActions.SetText].action!!(AnnotatedString("Merhaba dünya"))
            scene.frames()
        } finally {
            scene.close()
        }
        // The edit is committed after the scene is closed. single() fails unless exactly one
        // TextEl holds the typed text.
        st.commitTextEdit()
        assertEquals("Merhaba dünya", st.frame.layers.flatten().filterIsInstance<TextEl>().single().text)
    }

    @Test
    fun theStudioShowsTheMessageOfAnAction() {
        val st = blank()
        val scene = studio(st)
        try {
            scene.frames()
            // The light is added after the first renders, so its message can only appear in the
            // frames that follow.
            st.addLight(false)
            scene.frames()
            assertTrue(scene.shows(tr("Nokta ışık eklendi")))
        } finally {
            scene.close()
        }
    }

    @Test
    fun aNewLightShinesOnTheFrame() {
        val st = blank()
        // Lights brighten what is under them; a white page can't get brighter.
        val p = st.project.also { it.bgColor = 0xFF303040.toInt() }
        val dark = Renderer.bitmap(p, 0, p.width, p.height)
        st.addLight(false)
        val lit = Renderer.bitmap(p, 0, p.width, p.height)
        // A positive first value from diff means the two renders differ somewhere.
        assertTrue(WaveOneSelfTest.diff(dark, lit).first > 0)
    }

    @Test
    fun aLightAddedAfterAPauseShinesOnTheShownFrame() {
        val st = blank()
        val p = st.project.also { it.bgColor = 0xFF303040.toInt() }
        val dark = Renderer.bitmap(p, 0, p.width, p.height)
        // A pause leaves the playhead a little past the shown frame's start; the Library adds there.
        st.time = 0.0066f
        st.dropPayload("light:point", st.time)
        assertTrue(WaveOneSelfTest.diff(dark, Renderer.bitmap(p, 0, p.width, p.height)).first > 0)
    }

    @Test
    fun theSelectedLightsStrengthIsChangedInItsInspectorSection() {
        val st = blank()
        st.addLight(true)
        // The light object is fetched before the scene opens, and the assertion reads the same
        // object after the slider moves it.
        val light = st.light(st.selLight)!!
        val scene = studio(st)
        try {
            scene.frames()
            // The strength slider: 0..2, at the new light's full strength.
            val strength = scene.nodes().first { n ->
                n.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { it.range == 0f..2f && it.current == 1f } == true
            }
            // SetProgress moves the slider to 0.4 as a drag would, without pointer events.
            strength.config[SemanticsActions.SetProgress].action!!(0.4f)
            scene.frames()
        } finally {
            scene.close()
        }
        // The 0.01 tolerance allows for any rounding the slider applies.
        assertEquals(0.4f, light.intensity, 0.01f)
    }

    @Test
    fun aSkinWithABodyAndAHeadShowsItsMovingPreview(@TempDir dir: File) {
        // Each slot gets a 40 × 80 transparent image with an orange bar, one for torso and one for
        // head.
        val files = listOf("torso", "head").associateWith { slot ->
            File(dir, "$slot.png").also { f ->
                val img = BufferedImage(40, 80, BufferedImage.TYPE_INT_ARGB)
                img.createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(10, 5, 20, 70); dispose() }
                ImageIO.write(img, "png", f)
            }
        }
        val edit = SkinEdit(Skins.create("t", files))
        val scene = ImageComposeScene(600, 600, Density(1f)) { JointoTheme { SkinStage(edit, Modifier.fillMaxSize()) } }
        try {
            scene.frames()
            // With both images present, the drop hint must not be shown.
            assertFalse(scene.shows(tr("Parça görsellerini sağdaki yuvalara bırak")))
        } finally {
            scene.close()
        }
    }

    @Test
    fun aSpaceTypedIntoATextFieldDoesNotStartPlayback() {
        val st = blank()
        val prev = Shortcuts.handler
        // The editor's key handler is installed on the global Shortcuts, and the previous handler
        // is kept so finally can restore it.
        Shortcuts.handler = { e -> editorKey(st, e) }
        // A focused text field holds a text input session.
        Shortcuts.textSessionStarted()
        try {
            // A key-down and key-up of Space are sent while the text session is open.
            Shortcuts.handle(KeyEvent(Key.Spacebar, KeyEventType.KeyDown))
            Shortcuts.handle(KeyEvent(Key.Spacebar, KeyEventType.KeyUp))
        } finally {
            Shortcuts.textSessionEnded()
            Shortcuts.handler = prev
        }
        // Playback must not have started.
        assertFalse(st.playing)
    }
}
