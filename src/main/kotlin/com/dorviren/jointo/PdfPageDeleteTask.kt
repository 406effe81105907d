/*
 * Removes the single page at the stored index from the document.
 */
package com.dorviren.jointo

// Удаляет только эту страницу
internal class PdfPageDeleteTask(private val st: DocEditorState, private val index: Int) : () -> Unit {
    override fun invoke() {
        PdfPages.delete(st.doc, listOf(index))
    }
}
