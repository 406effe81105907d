/*
 * Drives the editor with synthetic KeyDown events through editorKey and with begin/end presses on
 * the canvas, checking frame jumps, the loop range, brush and eraser sizes, stacking order,
 * locking and Alt-click picking. Each test builds its own blank project; key() wraps a key, its
 * typed character and the modifier flags into one event, and twoBoxes() gives two overlapping
 * parts for the stacking and picking checks.
 */
package com.dorviren.jointo

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The studio's keys as the menus label them, and Alt+click on the canvas, through the editor's key handler and press. */
@OptIn(InternalComposeUiApi::class)
class StudioKeysTest {
    /**
     * Each test gets a fresh, unsaved project and store, so no state carries over between tests,
     * and frozen is set before any step runs.
     */
    private fun blank() = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
        .also { it.frozen = true }

    /**
     * Only KeyDown is sent; ch defaults to NO_CHAR, so keys checked by code alone (MoveEnd, Alt+I,
     * Ctrl+]) carry no typed character, while letter and bracket keys also pass the character.
     */
    private fun EditorState.key(k: Key, ch: Char = NO_CHAR, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false) =
        editorKey(this, KeyEvent(k, KeyEventType.KeyDown, ch.code, isCtrlPressed = ctrl, isAltPressed = alt, isShiftPressed = shift))

    /** Two overlapping boxes on the first layer; the second lies on top. */
    private fun EditorState.twoBoxes(): Pair<Part, Part> {
        // Box a spans 100..300 and b spans 150..350, so the point (200, 200) used by the Alt-click
        // test lies inside both.
        val a = Part(PartKind.RRECT, floatArrayOf(100f, 100f, 300f, 300f, 0f), 0xFF3060FF.toInt())
        val b = Part(PartKind.RRECT, floatArrayOf(150f, 150f, 350f, 350f, 0f), 0xFFFF6030.toInt())
        layerIndex = 0
        // List order is stacking order: the later entry draws above, which the Ctrl+] test reads
        // through last().
        frame.layers[0].addAll(listOf(a, b))
        return a to b
    }

    @Test
    fun homeAndEndGoToTheFirstAndLastFrame() {
        val st = blank()
        repeat(3) { st.addFrame() }
        // End must land on size - 1 whatever the frame count; Home then returns to 0.
        st.key(Key.MoveEnd)
        assertEquals(st.project.frames.size - 1, st.frameIndex)
        st.key(Key.MoveHome)
        assertEquals(0, st.frameIndex)
    }

    @Test
    fun iAndOSetTheLoopRangeAndAltIClearsIt() {
        val st = blank()
        repeat(3) { st.addFrame() }
        st.seek(1); st.key(Key.I, 'i')
        st.seek(3); st.key(Key.O, 'o')
        assertEquals(1 to 3, st.playBounds())
        st.key(Key.I, alt = true)
        assertTrue(!st.loopActive)
    }

    @Test
    fun bracketsStepTheBrushAndEraserSize() {
        val st = blank()
        st.tool = Tool.BRUSH; st.size = 12f
        st.key(Key.RightBracket, ']')
        assertEquals(14f, st.size)
        st.tool = Tool.ERASER; st.eraserSize = 28f
        // Shift is held here, and the eraser is expected to drop from 28 to 18, while plain ] on
        // the brush above goes from 12 to 14; the test pins both figures.
        st.key(Key.LeftBracket, '[', shift = true)
        assertEquals(18f, st.eraserSize)
    }

    @Test
    fun ctrlBracketBringsTheSelectionForwardAndAltShiftLLocksIt() {
        val st = blank()
        val (a, _) = st.twoBoxes()
        st.selectOnly(a)
        // a starts below b; with two elements, bringing it forward must make it the last entry.
        st.key(Key.RightBracket, ctrl = true)
        assertSame(a, st.frame.layers[0].last())
        st.key(Key.L, 'L', shift = true, alt = true)
        assertTrue(a.locked)
    }

    @Test
    fun altClickPicksTheElementUnderTheSelectedOne() {
        val st = blank()
        val (a, b) = st.twoBoxes()
        st.tool = Tool.SELECT
        // A plain click at the shared point selects the top box b.
        st.begin(200f, 200f, 4f); st.end()
        assertEquals(listOf<Element>(b), st.selection)
        // With smartAlt on, each further click at the same point steps one element down the stack:
        // b, then a, then back to b.
        st.smartAlt = true
        st.begin(200f, 200f, 4f); st.end()
        assertEquals(listOf<Element>(a), st.selection)
        // Past the bottom one it starts from the top again.
        st.begin(200f, 200f, 4f); st.end()
        assertEquals(listOf<Element>(b), st.selection)
    }
}
