/*
 * Checks that the card left after a puppet is resized on a middle frame shows its three choice
 * labels uncut, and that its apply-to-all choice copies the new size onto every frame.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The card a puppet resized on one frame leaves on the canvas. */
class StudioSizeCardTest {
    @Test
    fun onAMiddleFrameTheThreeChoicesShowWholeAndApplyToAllSetsEveryFrame() {
        val st = EditorState(Templates.create(TemplateKind.PITIR, "t", Aspect.SQUARE, 8, -1, null), ProjectStore())
        val p = st.project
        val root = p.rig.puppets[0].root
        // Index size / 2 is the middle frame (4 when there are 8 frames), and the card is built
        // for that same index.
        p.frames[p.frames.size / 2].pose.sz[root] = 1.5f
        val s = scene { Box { SizeChangeCard(st, SizeChange(0, p.frames.size / 2)) } }
        // The measuring and the click run inside try so that the scene is always closed; the
        // assertions run afterwards on the returned list.
        val cut = try {
            s.frames()
            // A label is cut when its text is narrower on screen than it needs.
            val cut = listOf("İlk kareden buraya kademeli", "Buradan son kareye kademeli", "Tüm karelere uygula").filter { l ->
                val n = s.node(l, text(tr(l)))
                val r = mutableListOf<TextLayoutResult>()
                // The action fills r with the label's text layout, whose max intrinsic width is
                // the width needed to fit the text on one line; the 0.5 px slack absorbs rounding.
                n.config[SemanticsActions.GetTextLayoutResult].action!!(r)
                n.boundsInWindow.width < r[0].multiParagraph.intrinsics.maxIntrinsicWidth - 0.5f
            }
            s.click("Tüm karelere uygula", text(tr("Tüm karelere uygula")))
            cut
        } finally { s.close() }
        assertEquals(emptyList<String>(), cut)
        assertEquals(List(p.frames.size) { 1.5f }, p.frames.map { it.pose.sizeOf(root) })
    }
}
