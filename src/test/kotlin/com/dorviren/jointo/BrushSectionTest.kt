/*
 * Renders the inspector's brush section off-screen and drives it with synthetic mouse presses and
 * releases. Each click position is worked out from node bounds in the semantics tree. The test
 * then checks that the chosen kind, colour, size and opacity reach both the EditorState and the
 * next stroke it draws. A fixed-step clock feeds every render, and all clicks happen before the
 * scene is closed in finally.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tool panel's brush row, clicked as the mouse clicks it; the next stroke carries what it set. */
@OptIn(ExperimentalComposeUiApi::class)
class BrushSectionTest {
    /**
     * Virtual frame clock in nanoseconds; each rendered frame advances it by 50 ms, so animations
     * move on without real waiting.
     */
    private var t = 0L

    /**
     * Three frames per call give recomposition, layout and short animations time to settle before
     * the next lookup.
     */
    private fun ImageComposeScene.frames() = repeat(3) { render(t); t += 50_000_000L }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }

    /**
     * Returns the bounds of the first node whose text equals s exactly; throws if no such node is
     * laid out.
     */
    private fun ImageComposeScene.text(s: String) =
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }.boundsInWindow

    /**
     * Rendering frames between the press and the release lets pointer input see two separate
     * events, as a real click does.
     */
    private fun ImageComposeScene.click(at: Offset) {
        sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
        frames()
        sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
        frames()
    }

    @Test
    fun theBrushRowSetsKindColourSizeAndOpacityOfTheNextStroke() {
        val st = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
            .also { it.frozen = true; it.tool = Tool.BRUSH }
        // Laid out as the inspector lays out its sections.
        val scene = ImageComposeScene(800, 600, Density(1f)) {
            JointoTheme {
                Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BrushSection(st) { _, _ -> }
                }
            }
        }
        try {
            scene.frames()
            scene.click(scene.text(Brush.MARKER.label).center)
            // The swatches (24 dp, 6 dp apart) start under the colour caption; the seventh is red.
            val cap = scene.text(tr("Renk"))
            // With density 1, dp equal pixels. Index 6 sits 6 × 30 to the right of the caption's
            // left edge, plus 12 to reach its centre, and 10 + 12 below the caption.
            scene.click(Offset(cap.left + 6 * 30f + 12f, cap.bottom + 10f + 12f))
            // The two sliders, size then opacity: a click on the track sets the value there
            // (the track runs between the thumb's half-widths, 10 dp each side).
            val sliders = scene.nodes().filter { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }
                .map { it.boundsInWindow }
            // Half-way along the track: for example, 10 + 0.5 × 200 = 110 px on a 220 px slider.
            scene.click(Offset(sliders[0].left + 10f + 0.5f * (sliders[0].width - 20f), sliders[0].center.y))
            scene.click(Offset(sliders[1].left + 10f + 0.25f * (sliders[1].width - 20f), sliders[1].center.y))
        } finally {
            scene.close()
        }
        assertEquals(Brush.MARKER, st.brush)
        assertEquals(TextSwatches[6], st.color)
        // Ranges rather than exact values, because the value follows from where the click lands on
        // the laid-out track.
        assertTrue(st.size in 55f..66f, "size ${st.size}")
        assertTrue(st.opacity in 0.2f..0.4f, "opacity ${st.opacity}")

        st.begin(100f, 100f, 10f); st.move(200f, 180f); st.end()
        // The stroke just drawn is the last Stroke across all layers of the current frame.
        val s = st.frame.layers.flatten().filterIsInstance<Stroke>().last()
        assertEquals(Brush.MARKER, s.brush)
        assertEquals(TextSwatches[6], s.color)
        assertEquals(st.size, s.width)
        assertEquals(st.opacity, s.alpha)
    }
}
