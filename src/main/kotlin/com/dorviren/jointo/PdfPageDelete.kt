/*
 * Deletes one page through the editor's change mechanism, but never the last remaining page, and
 * then keeps the selection's indices matched to the shortened page list.
 */
package com.dorviren.jointo

// «Удалить» — убрать страницу из документа (последнюю удалить нельзя)
internal class PdfPageDelete(private val st: DocEditorState, private val ts: PdfToolsState, private val index: Int) : () -> Unit {
    override fun invoke() {
        val deleted = st.doc.pages.size > 1
        if (deleted) st.change(block = PdfPageDeleteTask(st, index)); ts.pageSel.remove(index)
        if (deleted) {
            // Indices above the removed page shift down by one; for example, selection {1, 3, 5}
            // with page 3 deleted becomes {1, 4}.
            val rest = ts.pageSel.map { if (it > index) it - 1 else it }
            ts.pageSel.clear()
            ts.pageSel.addAll(rest)
        }
    }
}
