package com.dorviren.jointo

/** The model index of the slide on screen: the source page of the visible layout page. */
internal fun slideIndex(st: DocEditorState): Int = st.modelPage()
