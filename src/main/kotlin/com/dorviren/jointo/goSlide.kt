package com.dorviren.jointo

/**
 * Show slide [i] (model index, clamped into the deck): the editor moves to that slide's first
 * layout page and scrolls to it. The selection belonged to the slide being left, so it is cleared.
 */
internal fun goSlide(st: DocEditorState, i: Int) {
    if (st.doc.pages.isEmpty()) return
    val p = i.coerceIn(0, st.doc.pages.size - 1)
    // Without a layout yet, layout pages and model pages are taken as one to one.
    val li = st.layoutCache.indexOfFirst { it.src == p }.takeIf { it >= 0 } ?: p
    st.sel.clear(); st.cell = null
    st.page = li
    st.scrollTo = li
}
