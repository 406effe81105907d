package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The PDF editor's find / replace over an in-place line edit, and redaction on a turned page. */
class PdfEditSlipsTest {
    /** "PDF aç" on a PDF the program writes with one line of [text]. */
    private fun open(dir: File, text: String): DocEditorState {
        val d = DocProject(name = "belge")
        d.pages.add(DocPage().also { it.elements.add(DocText(RichText.plain(text)).at(20f, 20f, 150f, 10f)) })
        val f = PdfExport.export(d, File(dir, "belge.pdf")).file
        DocNav.editor = null
        pdfOpenWithPasswords(listOf(f)) { DocNav.openPdfs(it) }
        return DocNav.editor!!
    }

    @Test
    fun replaceAllLeavesTheLineHiddenByAnInPlaceEdit(@TempDir dir: File) {
        val st = open(dir, "Stok 4711 adet")
        val line = Loader.loadPDF(File(st.doc.sources[0])).use { PdfText.lines(it, 0) }.first()
        DocActions.editLine(st, 0, line)
        val t = st.single() as DocText
        st.change { t.rich = t.rich.edit("Stok kiwi adet") }
        // The old line under the white cover is no longer there for the user.
        assertEquals(0, PdfFind.replaceAll(st.doc, "4711", "9999"))
        assertEquals(1, PdfFind.replaceAll(st.doc, "kiwi", "elma"))
        assertEquals("Stok elma adet", t.rich.plain)
    }

    @Test
    fun aRedactionTurnsWithItsPage(@TempDir dir: File) {
        val st = open(dir, "Parola kirmizi yazildi")
        val g = runBlocking { loadPageGlyphs(st.doc, 0) }!!
        val i = g.text.indexOf("kirmizi")
        val r = g.rects(i, i + "kirmizi".length).first()
        DocActions.place(st, DocTool.REDACT, 0, r[0], r[1], floatArrayOf(r[2], r[3]))
        val ts = PdfToolsUi.of(st)
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.rotate(st, ts, 90)
        val out = PdfExport.export(st.doc, File(dir, "donuk.pdf")).file
        Loader.loadPDF(out).use { pd -> assertEquals("Parolayazildi", PdfText.text(pd, 0).filterNot { it.isWhitespace() }) }
    }
}
