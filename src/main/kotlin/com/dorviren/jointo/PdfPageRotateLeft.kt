package com.dorviren.jointo

// Повернуть страницу на 90° против часовой стрелки: тот же поворот на 270°
internal class PdfPageRotateLeft(private val st: DocEditorState, private val index: Int) : () -> Unit {
    override fun invoke() {
        // The rotation is passed to st.change as a task, not run directly.
        st.change(block = PdfPageRotateLeftTask(st, index))
    }
}
