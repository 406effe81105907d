/*
 * Exercises the studio's desk through pointer drags and semantics actions: moving a panel by its
 * title into the other column, saving and reselecting a named layout, resizing the timeline and
 * the left column, and editing the project settings sheet. The studio helper loads DeskLayouts and
 * starts from the default layout. In finally it clears askName, resets the active layout and
 * persists, so the shared desk state is the same before and after each test. type sets the field
 * whose current text matches. press clicks the last clickable node holding a label. drag sends a
 * press, ten moves and a release, rendering between events.
 */
package com.dorviren.jointo

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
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

/** The studio's desk (panels dragged by their titles, saved layouts, resize strips) and its project settings sheet. */
@OptIn(ExperimentalComposeUiApi::class)
class StudioDeskTest {
    /**
     * The bounds are in window coordinates, which equal pixels at density 1.
     */
    private fun ImageComposeScene.bounds(s: String) = nodes().first(text(s)).boundsInWindow

    /** Types [value] into the text field that now holds [old]. */
    private fun ImageComposeScene.type(old: String, value: String) {
        // The field is matched by its current EditableText, which is why callers pass the old
        // value: "12" finds the frame-rate field.
        val f = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null &&
            it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }
        f.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        frames()
    }

    /** Presses the button that holds [label] (the sheets are drawn last). */
    private fun ImageComposeScene.press(label: String) {
        // A node qualifies when it is clickable and its own subtree holds the label; the last such
        // node is taken.
        val b = nodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any(text(label)) }
        b.config[SemanticsActions.OnClick].action!!()
        frames()
    }

    /** A mouse drag in ten steps. */
    private fun ImageComposeScene.drag(from: Offset, to: Offset) {
        val down = PointerButtons(isPrimaryPressed = true)
        // The primary button stays held through the press and every move, and the release reports
        // no buttons.
        sendPointerEvent(PointerEventType.Press, from, buttons = down, button = PointerButton.Primary); frames(1)
        // i / 10 reaches 1 on the tenth step, so the final move lands exactly on the target.
        for (i in 1..10) { sendPointerEvent(PointerEventType.Move, lerp(from, to, i / 10f), buttons = down); frames(1) }
        sendPointerEvent(PointerEventType.Release, to, buttons = PointerButtons(), button = PointerButton.Primary); frames()
    }

    /** The studio on a fresh desk, 1400 × 900 at density 1; the desk is fresh again afterwards. */
    private fun studio(body: (ImageComposeScene) -> Unit) {
        // Saved layouts are loaded first, then the default layout is forced, so any persisted
        // active layout does not affect the test.
        DeskLayouts.load()
        DeskLayouts.active = DeskLayout.default
        val st = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
            .also { it.frozen = true }
        val s = ImageComposeScene(1400, 900, Density(1f)) {
            JointoTheme { EditorScreen(st, ProjectStore(), onBack = {}, onSaveOpen = { _, _ -> }) }
        }
        try {
            s.frames()
            body(s)
        } finally {
            s.close()
            // askName is cleared so the naming sheet does not open for the next test.
            DeskLayouts.askName = false
            DeskLayouts.active = DeskLayout.default
            DeskLayouts.persist()
        }
    }

    @Test
    fun aPanelDraggedByItsTitleStacksUnderAPanelOfTheOtherColumn() = studio { s ->
        val lib = s.bounds(DeskPanel.LIBRARY.label)
        // The Inspector is dropped 200 px below the Library's bottom edge. It should join the left
        // column under the Library, leaving Layers alone on the right.
        s.drag(s.bounds(DeskPanel.INSPECTOR.label).center, Offset(lib.center.x, lib.bottom + 200f))
        assertEquals(listOf(DeskPanel.LIBRARY, DeskPanel.INSPECTOR), DeskLayouts.active.left.map { it.panel })
        assertEquals(listOf(DeskPanel.LAYERS), DeskLayouts.active.right.map { it.panel })
    }

    @Test
    fun duzeniKaydetSavesTheDeskUnderANameThatIsPickedAgain() = studio { s ->
        DeskLayouts.update { it.withWidth(DockSide.LEFT, 400f) }
        // What View › Çalışma alanı › "Düzeni kaydet…" does.
        DeskLayouts.askName = true
        // A render lets the naming sheet appear before its field is looked for.
        s.frames()
        s.type("", "Geniş masa")
        s.press(tr("Kaydet"))
        // Saving closes the naming prompt.
        assertFalse(DeskLayouts.askName)
        try {
            // A preset is applied first, so select must restore the 400 width rather than find it
            // unchanged.
            DeskLayouts.applyPreset(Workspace.DRAW)
            // The menu's item for the saved layout.
            DeskLayouts.select("Geniş masa")
            // The 400 width set at the start must come back with the saved layout.
            assertEquals(400f, DeskLayouts.active.leftW)
            assertEquals("Geniş masa", DeskLayouts.named)
        } finally {
            // The layout is deleted in finally, so the saved name does not persist into later
            // runs.
            DeskLayouts.delete("Geniş masa")
        }
    }

    @Test
    fun theTimelineAndALeftColumnResizeByTheirStrips() = studio { s ->
        // The strip lies on the timeline (9 dp), the left column's strip on its right edge (6 dp).
        val h0 = DeskLayouts.active.timelineH
        // The grab point sits 4.5 px from the line at 900 − h0, and the drag moves it 60 px up.
        // The timeline must grow by 60 within 1 px.
        val y = 900f - h0 - 4.5f
        s.drag(Offset(700f, y), Offset(700f, y - 60f))
        assertEquals(h0 + 60f, DeskLayouts.active.timelineH, 1f)
        val w0 = DeskLayouts.active.leftW
        // The left strip is grabbed 3 px right of the column's edge, in the middle of its 6 dp,
        // and moved 50 px right.
        s.drag(Offset(w0 + 3f, 300f), Offset(w0 + 53f, 300f))
        assertEquals(w0 + 50f, DeskLayouts.active.leftW, 1f)
    }

    @Test
    fun theProjectSettingsSheetRenamesTheProjectAndSetsItsFrameRateAndSoftJoints() {
        val st = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
            .also { it.frozen = true }
        var closed = false
        // The sheet's close callback sets closed, which the assertion checks after the save.
        val s = ImageComposeScene(1200, 900, Density(1f)) { JointoTheme { ProjectSettingsSheet(st) { closed = true } } }
        try {
            s.frames()
            s.type("t", "Uzun yol")
            s.type("12", "24")
            // The soft-joints switch (the sheet's only one).
            s.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .config[SemanticsActions.OnClick].action!!()
            s.frames()
            // Saving must apply the name, the rate and the switch, and then close the sheet.
            s.press(tr("Değişiklikleri kaydet"))
        } finally {
            s.close()
        }
        assertTrue(closed)
        assertEquals("Uzun yol", st.project.name)
        assertEquals(24, st.project.fps)
        // The one toggle flips softJoints, which is expected to end false.
        assertFalse(st.project.softJoints)
    }
}
