/*
 * Checks that picking 5 seconds from the Süre button in the full editor screen sets a
 * key-animation project's duration to 5 and its frame count to 60.
 */
package com.dorviren.jointo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The studio timeline's header buttons. */
class StudioTimelineTest {
    @Test
    fun sureSetsTheLengthOfAKeyAnimation() {
        val st = EditorState(Templates.create(TemplateKind.BLANK, "t", Aspect.SQUARE, 12, -1, null), ProjectStore())
            .also { it.frozen = true; it.keyMode = true }
        val s = scene(1400, 900) { EditorScreen(st, ProjectStore(), onBack = {}, onSaveOpen = { _, _ -> }) }
        try {
            s.frames()
            // The button is found by its content description, not by its text.
            s.click("Süre") { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(tr("Süre")) == true }
            s.press(trf("%d saniye", 5))
        } finally {
            s.close()
        }
        // 5 s at 12 fps: the frames reach keys at 4 s.
        assertEquals(5f, st.project.duration)
        assertEquals(60, st.project.frames.size)
    }
}
