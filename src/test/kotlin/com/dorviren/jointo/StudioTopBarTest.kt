/*
 * Drives the full editor screen in an off-screen ImageComposeScene at density 1 to check the
 * custom top bar. One test checks that its back arrow calls onBack and that its menu opens a
 * Pencere submenu whose item sets CollabUi.startOpen. The other checks that the Birlikte çalış and
 * Canlandır texts appear at 1400 px and are gone at 800 px. Both tests are skipped unless
 * WindowChrome.custom is true. Nodes are looked up across every semantics owner's unmerged tree,
 * so popup layers are searched too, and every click is followed by four rendered frames.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The studio's top bar, drawn over the editor when the custom title bar hides the window's menus. */
@OptIn(ExperimentalComposeUiApi::class)
class StudioTopBarTest {
    /**
     * Scene clock in nanoseconds; it only moves forward and is shared by every scene that one test
     * renders.
     */
    private var t = 0L

    /**
     * Renders four frames 50 ms apart so that layout and popups can settle: starting from t = 0 it
     * renders at 0, 50, 100 and 150 ms and leaves t at 200 ms.
     */
    private fun ImageComposeScene.frames() = repeat(4) { render(t); t += 50_000_000L }

    /**
     * Depth-first list of a node followed by all of its descendants.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /** Clicks the middle of the first node [match] finds, in any layer (popups included). */
    private fun ImageComposeScene.click(what: String, match: (SemanticsNode) -> Boolean) {
        val n = semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.firstOrNull(match)
        val c = requireNotNull(n) { "no $what on screen" }.boundsInWindow.center
        // A press and a release at the node's centre, in window coordinates, make one click.
        sendPointerEvent(PointerEventType.Press, c)
        sendPointerEvent(PointerEventType.Release, c)
        frames()
    }

    /**
     * text matches when any whole text entry equals s, and described matches when any content
     * description entry equals s.
     */
    private fun text(s: String): (SemanticsNode) -> Boolean =
        { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == s } == true }

    private fun described(s: String): (SemanticsNode) -> Boolean =
        { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s) == true }

    @Test
    fun theMenuButtonOpensTheStudioMenusAndRunsTheirItems() {
        assumeTrue(WindowChrome.custom)
        val store = ProjectStore()
        val p = Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null)
        store.save(p)
        val st = EditorState(p, store).also { it.frozen = true }
        var home = false
        // startOpen is global, so it is cleared before the test and again in finally to keep other
        // tests unaffected.
        CollabUi.startOpen = false
        val scene = ImageComposeScene(1400, 900, Density(1f)) {
            JointoTheme { EditorScreen(st, store, onBack = { home = true }, onSaveOpen = { _, _ -> }) }
        }
        try {
            scene.frames()
            // The bar's back arrow leaves for home.
            scene.click("home button", described(tr("Ana sayfaya dön")))
            assertTrue(home)
            // Menu › Pencere › "Birlikte çalış…": the same item the window's menu bar holds.
            scene.click("menu button", described(tr("Menü")))
            // The submenu entry's text has two spaces and an arrow after the label, so the match
            // must include them.
            scene.click("Pencere menu", text(tr("Pencere") + "  ›"))
            scene.click("work-together item", text(tr("Birlikte çalış…")))
            assertTrue(CollabUi.startOpen)
        } finally {
            scene.close()
            CollabUi.startOpen = false
            store.delete(st.project)
        }
    }

    @Test
    fun aNarrowBarShowsItsButtonsAsIconsOnly() {
        assumeTrue(WindowChrome.custom)
        val p = Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null)
        val st = EditorState(p, ProjectStore()).also { it.frozen = true }
        // The same state is rendered at both widths: labelled is true at 1400 px and false at 800
        // px.
        for ((width, labelled) in listOf(1400 to true, 800 to false)) {
            val scene = ImageComposeScene(width, 900, Density(1f)) {
                JointoTheme { EditorScreen(st, ProjectStore(), onBack = {}, onSaveOpen = { _, _ -> }) }
            }
            try {
                scene.frames()
                val shown = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
                assertEquals(labelled, shown.any(text(tr("Birlikte çalış"))), "width $width")
                assertEquals(labelled, shown.any(text(tr("Canlandır"))), "width $width")
            } finally {
                scene.close()
            }
        }
    }
}
