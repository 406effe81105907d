/*
 * Gives each DocEditorState one lazily created PdfToolsState, held in a WeakHashMap under a lock
 * so an entry can go once its editor is no longer referenced. capturing decides whether markup
 * gestures apply to a layout page, and goTo navigates to a source page's first fragment.
 */
package com.dorviren.jointo

import java.util.WeakHashMap

object PdfToolsUi {

    private val map = WeakHashMap<DocEditorState, PdfToolsState>()

    val COLORS = listOf(
        0xFFFFD400.toInt(), 0xFF7CF06B.toInt(), 0xFF6BD5F0.toInt(),
        0xFFFF8FD3.toInt(), 0xFFE53935.toInt(), 0xFF2F6FED.toInt(),
        0xFF1E8E4E.toInt(), 0xFF1F1B2E.toInt())

    fun of(st: DocEditorState): PdfToolsState =
        synchronized(map) { map.getOrPut(st) { PdfToolsState(st) } }

    /** Layout index of a source page (first fragment). */
    fun layoutIndex(st: DocEditorState, page: Int): Int =
        st.layoutCache.indexOfFirst { it.src == page && it.cont == 0 }.coerceAtLeast(0)

    /** Whether markup gestures capture on [lp]. */
    fun capturing(st: DocEditorState, lp: LPage): Boolean {
        // A plain lookup avoids creating state just to answer; an editor without state never
        // captures.
        val t = synchronized(map) { map[st] } ?: return false
        return (t.tool != null || t.textTool) && lp.cont == 0 &&
            st.tool == null && st.edit == null
    }

    fun goTo(st: DocEditorState, page: Int) {
        // A page with no fragment turns indexOfFirst's -1 into 0, so navigation falls back to the
        // first layout page.
        val i = layoutIndex(st, page)
        st.page = i; st.scrollTo = i
    }
}
