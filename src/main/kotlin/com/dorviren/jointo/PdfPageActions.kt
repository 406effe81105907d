/*
 * Page-panel operations find their target pages through targets, which keeps only in-range indices
 * from ts.pageSel and falls back to st.modelPage() when none remain. Each change to st.doc runs
 * inside st.change. Afterwards most operations rewrite ts.pageSel to the indices the PdfPages call
 * returned, so new or moved pages end up selected. Deletions clear both ts.pageSel and st.sel and
 * refuse to leave the document without pages. Extraction copies the document, writes the copy on
 * Dispatchers.IO in the given scope and reports the result through st.message.
 */
package com.dorviren.jointo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sayfa alanındaki işlemler (döndür/sil/çoğalt/boş/ekle/çıkar/taşı/seç).
 */
object PdfPageActions {

    /** İşlemin uygulanacağı sayfalar: geçerli seçim varsa o, yoksa açık olan. */
    fun targets(st: DocEditorState, ts: PdfToolsState): List<Int> {
        // Stale indices are dropped here: a selection of {1, 7} on a 5-page document leaves [1].
        val sel = ts.pageSel.filter { it in 0 until st.doc.pages.size }
        return sel.ifEmpty { listOf(st.modelPage()) }
    }

    fun rotate(st: DocEditorState, ts: PdfToolsState, deg: Int) {
        val t = targets(st, ts); st.change { PdfPages.rotate(st.doc, t, deg) } }

    fun delete(st: DocEditorState, ts: PdfToolsState) {
        val t = targets(st, ts)
        // Deleting every page is refused: with 3 pages and targets [0, 1, 2], the check 3 >= 3
        // shows the message instead.
        if (t.size >= st.doc.pages.size) {
            st.message = td("Belgede en az bir sayfa kalmalı")
        } else {
            st.change { PdfPages.delete(st.doc, t) }
            // Indices after the removed pages shift, so both selections are cleared rather than
            // left pointing at other pages.
            ts.pageSel.clear(); st.sel.clear()
            st.message = tdf("%d sayfa silindi", t.size)
        }
    }

    /** Deletes page [i] alone, whatever the selection holds; the last page is kept. */
    fun deleteAt(st: DocEditorState, ts: PdfToolsState, i: Int) {
        // This guard covers both a single-page document and an index i outside the page range.
        if (st.doc.pages.size <= 1 || i !in st.doc.pages.indices) {
            st.message = td("Belgede en az bir sayfa kalmalı"); return
        }
        st.change { PdfPages.delete(st.doc, listOf(i)) }
        ts.pageSel.clear(); st.sel.clear()
        st.message = tdf("%d sayfa silindi", 1)
    }

    fun duplicate(st: DocEditorState, ts: PdfToolsState) {
        val t = targets(st, ts)
        var newRefs = emptyList<Int>()
        // newRefs is assigned inside the lambda, so it stays empty if st.change does not run it.
        st.change { newRefs = PdfPages.duplicate(st.doc, t) }
        ts.pageSel.clear(); ts.pageSel.addAll(newRefs)
    }

    /** Hedef sayfaların en sonuncusundan hemen sonraya boş sayfa ekler. */
    fun blank(st: DocEditorState, ts: PdfToolsState) {
        // With targets [2, 5] the blank page goes in at index 6.
        val at = (targets(st, ts).maxOrNull() ?: -1) + 1
        var newRefs = emptyList<Int>()
        st.change { newRefs = PdfPages.insertBlank(st.doc, at) }
        ts.pageSel.clear(); ts.pageSel.addAll(newRefs)
    }

    /** Diskten dosya (PDF/görsel) ekle; hedeflerden sonraya eklenir, eklenenler seçilir. */
    fun fromFile(st: DocEditorState, ts: PdfToolsState) {
        val files = DocNav.pickFiles(
            td("Eklenecek PDF ya da görseller"),
            listOf("pdf") + FileDialogs.IMAGES, true)
        if (files.isNotEmpty()) {
            // Each file goes in where the previous one ended, because at advances by the number of
            // pages that file added, so the files keep their picked order.
            var at = (targets(st, ts).maxOrNull() ?: (st.doc.pages.size - 1)) + 1
            val added = ArrayList<Int>()
            // If any file fails, the selection update is skipped and the error is reported.
            runCatching {
                st.change { files.forEach { f -> val n = PdfPages.insertFile(st.doc, f, at)
                    added += n; at += n.size } }
            }.onSuccess {
                ts.pageSel.clear(); ts.pageSel.addAll(added)
                st.message = tdf("%d sayfa eklendi", added.size)
            }.onFailure { st.message = td("Dosya eklenemedi") + ": " + friendlyError(it) }
        }
    }

    /** Hedef sayfaları yeni bir PDF olarak ayır. Orijinale dokunmaz. */
    fun extract(st: DocEditorState, ts: PdfToolsState, scope: CoroutineScope) {
        val t = targets(st, ts)
        val suggest = "${PdfTarget.Doc(st).safeName}-${td("sayfalar")}.pdf"
        FileDialogs.save(td("Seçili sayfaları çıkar"), suggest, "pdf")?.let { out ->
            val src = st.doc.copy()   // `doc` çıkarım sürerken değişebilir diye kopya
            scope.launch {
                // The write uses src and t, both captured before launch, so later edits to st.doc
                // do not reach the output.
                val r = withContext(Dispatchers.IO) { runCatching { PdfPages.extract(src, t, out) } }
                r.onSuccess {
                    st.message = tdf("%d sayfa yeni PDF'e çıkarıldı", t.size)
                    // it is the value returned by PdfPages.extract, which is passed on to
                    // Shell.reveal.
                    Shell.reveal(it)
                }.onFailure {
                    st.message = td("Çıkarılamadı") + ": " + friendlyError(it)
                }
            }
        }
    }

    /** Kart taşıma; bırakılan kart seçiliyse tüm seçimi taşır. */
    fun drop(st: DocEditorState, ts: PdfToolsState, from: Int, to: Int) {
        // Dragging a selected card moves the whole selection, while an unselected card moves
        // alone.
        val moving = if (from in ts.pageSel) ts.pageSel.toList() else listOf(from)
        // A single card dropped on its own slot or the one right after it (from 3, to 3 or 4)
        // stays where it is, so no change is recorded.
        if (!(moving.size == 1 && (to == from || to == from + 1))) {
            var newRefs = emptyList<Int>()
            st.change { newRefs = PdfPages.move(st.doc, moving, to) }
            ts.pageSel.clear(); ts.pageSel.addAll(newRefs)
            newRefs.firstOrNull()?.let { PdfToolsUi.goTo(st, it) }
        }
    }

    /** Sayfa kartına tık: toggle ile çoklu, Shift aralık, sade tık tekli. */
    fun click(st: DocEditorState, ts: PdfToolsState, i: Int, shift: Boolean, toggle: Boolean) {
        when {
            // Shift selects the range from the last entry of pageSel: last 2 and a click on 5
            // select 2..5. With an empty selection, control falls through to the toggle or
            // plain-click branch.
            shift && ts.pageSel.isNotEmpty() -> { val a = ts.pageSel.last()
                ts.pageSel.clear(); ts.pageSel.addAll(if (a <= i) a..i else i..a) }
            toggle -> { if (i in ts.pageSel) ts.pageSel.remove(i) else ts.pageSel.add(i) }
            else   -> { ts.pageSel.clear(); ts.pageSel.add(i) }
        }
        // The clicked page is shown even when toggle has just removed it from the selection.
        PdfToolsUi.goTo(st, i)
    }
}
