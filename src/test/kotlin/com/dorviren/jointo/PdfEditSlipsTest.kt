package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The redact tool dragged over [word] on the first page: a Karartma box over its glyphs. */
internal fun redact(st: DocEditorState, word: String) {
    val g = runBlocking { loadPageGlyphs(st.doc, 0) }!!
    val i = g.text.indexOf(word)
    val r = g.rects(i, i + word.length).first()
    DocActions.place(st, DocTool.REDACT, 0, r[0], r[1], floatArrayOf(r[2], r[3]))
}

/** The PDF editor's find / replace over in-place line edits, a replace and a redaction on a page written with ', and a redaction, an edited line and a replaced word on a turned page. */
class PdfEditSlipsTest {
    /** "PDF aç" on a PDF the program writes with one line per string. */
    private fun open(dir: File, vararg lines: String): DocEditorState {
        val d = DocProject(name = "belge")
        d.pages.add(DocPage().also { p ->
            lines.forEachIndexed { i, s -> p.elements.add(DocText(RichText.plain(s)).at(20f, 20f + 14f * i, 150f, 10f)) }
        })
        return open(PdfExport.export(d, File(dir, "belge.pdf")).file)
    }

    private fun open(f: File): DocEditorState {
        DocNav.editor = null
        pdfOpenWithPasswords(listOf(f)) { DocNav.openPdfs(it) }
        return DocNav.editor!!
    }

    /** A page whose lines are written with the ' operator, as ghostscript writes them. */
    private fun quotedPdf(dir: File): File = File(dir, "tirnak.pdf").also { f ->
        PDDocument().use { pd ->
            val page = PDPage()
            page.resources = PDResources().apply { put(COSName.getPDFName("F1"), PDType1Font(Standard14Fonts.FontName.HELVETICA)) }
            page.setContents(PDStream(pd, "BT /F1 18 Tf 72 720 Td 24 TL (First line) Tj (The secret word) ' (Third line) ' ET".byteInputStream()))
            pd.addPage(page); pd.save(f)
        }
    }

    @Test
    fun replaceAllLeavesLinesHiddenByInPlaceEdits(@TempDir dir: File) {
        val st = open(dir, "Stok 4711 adet", "Kod 5822 kutu")
        // A click on a text block edits it in place (its old lines erased) ...
        val b = PdfBlocks.blocks(st.doc, 0).first { it.text.startsWith("Stok") }
        val t = PdfBlocks.convert(st, 0, b)
        st.change { t.rich = t.rich.edit("Stok kiwi adet") }
        // ... and a line turned into a text box hides the old one under a white cover.
        val line = Loader.loadPDF(File(st.doc.sources[0])).use { PdfText.lines(it, 0) }.first { it.text.startsWith("Kod") }
        DocActions.editLine(st, 0, line)
        val u = st.single() as DocText
        st.change { u.rich = u.rich.edit("Kod kiwi kutu") }
        // The hidden old lines are no longer there for the user.
        assertEquals(0, PdfFind.replaceAll(st.doc, "4711", "9999") + PdfFind.replaceAll(st.doc, "5822", "9999"))
        assertEquals(2, PdfFind.replaceAll(st.doc, "kiwi", "elma"))
        assertEquals("Stok elma adet" to "Kod elma kutu", t.rich.plain to u.rich.plain)
    }

    @Test
    fun aReplaceOrARedactionOnAQuotedLinePageExports(@TempDir dir: File) {
        val pdf = quotedPdf(dir)
        val st = open(pdf)
        assertEquals(1, PdfFind.replaceAll(st.doc, "secret", "XXXX"))
        val out = PdfExport.export(st.doc, File(dir, "degisti.pdf")).file
        val txt = Loader.loadPDF(out).use { pd -> PdfText.text(pd, 0) }
        assertTrue("XXXX" in txt && "secret" !in txt && "First line" in txt && "Third line" in txt, txt)
        // A Karartma box over one word takes only that word.
        val red = open(pdf)
        redact(red, "secret")
        val kept = Loader.loadPDF(PdfExport.export(red.doc, File(dir, "karartma.pdf")).file).use { pd -> PdfText.text(pd, 0) }
        assertTrue("secret" !in kept && "The" in kept && "word" in kept && "Third line" in kept, kept)
    }

    @Test
    fun aRedactionAndAnEditedLineTurnWithTheirPage(@TempDir dir: File) {
        val st = open(dir, "Parola kirmizi yazildi", "Eski satir")
        redact(st, "kirmizi")
        val t = PdfBlocks.convert(st, 0, PdfBlocks.blocks(st.doc, 0).first { it.text.startsWith("Eski") })
        st.change { t.rich = t.rich.edit("Yeni") }
        val ts = PdfToolsUi.of(st)
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.rotate(st, ts, 90)
        val out = PdfExport.export(st.doc, File(dir, "donuk.pdf")).file
        val txt = Loader.loadPDF(out).use { pd -> PdfText.text(pd, 0).filterNot { it.isWhitespace() } }
        assertTrue("Parolayazildi" in txt && "Yeni" in txt && "kir" !in txt && "Eski" !in txt, txt)
    }

    @Test
    fun aReplacedWordTurnsWithItsPageOnOneLine(@TempDir dir: File) {
        val st = open(dir, "The secret code is 4711")
        PdfFind.replaceAll(st.doc, "secret", "XXXX")
        val ts = PdfToolsUi.of(st)
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.rotate(st, ts, 90)
        val out = PdfExport.export(st.doc, File(dir, "donuk.pdf")).file
        val txt = Loader.loadPDF(out).use { pd -> PdfText.text(pd, 0) }
        assertTrue("XXXX" in txt && "code is 4711" in txt && "secret" !in txt, txt)
    }
}
