package com.dorviren.jointo

// Поворот на 90° против часовой стрелки (то есть на 270° по часовой)
internal class PdfPageRotateLeftTask(private val st: DocEditorState, private val index: Int) : () -> Unit {
    override fun invoke() {
        // A one-element list, so only the page at index rotates.
        PdfPages.rotate(st.doc, listOf(index), 270)
    }
}
