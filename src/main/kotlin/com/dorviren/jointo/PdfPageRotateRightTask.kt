package com.dorviren.jointo

// Поворот на 90° по часовой стрелке
internal class PdfPageRotateRightTask(private val st: DocEditorState, private val index: Int) : () -> Unit {
    override fun invoke() {
        // A one-element list, so only the page at index rotates.
        PdfPages.rotate(st.doc, listOf(index), 90)
    }
}
