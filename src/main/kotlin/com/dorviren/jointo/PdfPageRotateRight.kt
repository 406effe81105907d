package com.dorviren.jointo

// Повернуть страницу на 90° по часовой стрелке
internal class PdfPageRotateRight(private val st: DocEditorState, private val index: Int) : () -> Unit {
    override fun invoke() {
        // The rotation is passed to st.change as a task, not run directly.
        st.change(block = PdfPageRotateRightTask(st, index))
    }
}
