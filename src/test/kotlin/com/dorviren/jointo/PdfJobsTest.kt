/*
 * Tests the PDF jobs through the same functions the editor's screens call, then reloads each
 * exported file with PDFBox to check text, annotations, rotation, encryption or form values. The
 * made helper writes source PDFs with the program's own exporter, open routes a file through the
 * password step into DocNav.editor, and tool plays a PDF tools menu item from opening its sheet to
 * running it. DocNav.editor, PdfUi.prompt and PdfUi.dialog are shared globals, so each helper
 * clears the one it reads before or after use. Tests follow a fixed order: build or open, edit
 * through the editor state, export, then reload and assert.
 */
package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The PDF jobs: open and edit, annotate, organise pages, merge and split, and the PDF tools menus. */
class PdfJobsTest {
    /** A PDF the program writes: one page per line list. */
    private fun made(dir: File, name: String, vararg pages: List<String>): File {
        val d = DocProject(name = name)
        // Each list becomes one page and each string one text box 14 units below the last; the
        // third line sits at y = 48, and boxes 10 tall leave a 4-unit gap so lines never overlap.
        for (lines in pages) d.pages.add(DocPage().also { p ->
            lines.forEachIndexed { i, s -> p.elements.add(DocText(RichText.plain(s)).at(20f, 20f + 14f * i, 150f, 10f)) }
        })
        // The file is named after the project, so made(dir, "iki", …) writes iki.pdf; the encrypt
        // test at the end relies on that name.
        return PdfExport.export(d, File(dir, "$name.pdf")).file
    }

    /** "PDF aç": the picked files go through the password prompt into the editor. */
    private fun open(f: File, password: String? = null): DocEditorState {
        // Cleared first so the !! below fails if opening made no editor, rather than returning the
        // previous test's editor.
        DocNav.editor = null
        pdfOpenWithPasswords(listOf(f)) { DocNav.openPdfs(it) }
        // The password sheet's "Aç" hands the typed password on once it opens the file.
        if (password != null) PdfUi.prompt!!.let { (file, then) -> assertTrue(PdfSecurity.check(file, password)); PdfUi.prompt = null; then(password) }
        return DocNav.editor!!
    }

    /** A PDF tools menu item: PdfUi.open, then the sheet's "Uygula" with its fields (defaults unless given). */
    private fun tool(kind: String, t: PdfTarget, vararg v: Pair<String, String>, picked: List<File> = emptyList()): String {
        PdfUi.open(kind, t)
        val (k, target) = PdfUi.dialog!!
        PdfUi.dialog = null
        // Field defaults come first and the given pairs are added after, so a pair such as "user"
        // to "parola1" replaces the default for that key while other fields keep theirs.
        return runBlocking { runTool(k, target, toolFields(k, target).associate { it.key to it.def } + v, picked) }
    }

    /**
     * The password-taking overload is used only when a password is given; use closes the document
     * after extracting its text.
     */
    private fun text(f: File, password: String? = null) =
        (if (password == null) Loader.loadPDF(f) else Loader.loadPDF(f, password)).use { PdfText.text(it) }

    @Test
    fun changesALineHighlightsAndAddsANote(@TempDir dir: File) {
        val st = open(made(dir, "mektup", listOf("Eski satır burada", "Vurgulanacak metin")))
        // A click on a PDF text block turns it into an editable text box.
        val b = PdfBlocks.blocks(st.doc, 0).first { it.text.startsWith("Eski") }
        val t = PdfBlocks.convert(st, 0, b)
        st.change { t.rich = t.rich.edit("Yeni satır burada") }
        // The text tool selects the second line, the highlight tool marks it; the note tool taps.
        val ts = PdfToolsUi.of(st)
        // The glyphs go into the cache under the page's key so finishGesture finds the selection's
        // characters without loading them itself.
        val g = runBlocking { loadPageGlyphs(st.doc, 0) }!!
        ts.glyphs[ts.glyphKey(st.doc.pages[0])] = g
        // selA and selB are offsets into the page text; adding the word's length (12) spans
        // exactly "Vurgulanacak".
        ts.selPage = 0; ts.selA = g.text.indexOf("Vurgulanacak"); ts.selB = ts.selA + "Vurgulanacak".length
        // The coordinates are zero because the text selection set above, not a dragged rectangle,
        // decides what gets highlighted.
        finishGesture(st, ts, 0, AnnotKind.HIGHLIGHT, true, true, 0f, 0f, 0f, 0f, FloatArray(0))
        // Start and end at the same point (150, 30) make the note gesture a tap rather than a
        // drag.
        finishGesture(st, ts, 0, AnnotKind.NOTE, false, false, 150f, 30f, 150f, 30f, FloatArray(0))
        // The note just tapped is the last annotation on the page, so its contents are set there.
        st.change { st.doc.pages[0].elements.filterIsInstance<DocAnnot>().last().contents = "Kontrol et" }

        val out = PdfExport.export(st.doc, File(dir, "duzenli.pdf")).file
        val txt = text(out)
        assertTrue("Yeni satır burada" in txt && "Eski" !in txt, txt)
        Loader.loadPDF(out).use { pd ->
            val annots = pd.getPage(0).annotations
            // A note exports as the standard PDF "Text" annotation subtype, a highlight as
            // "Highlight".
            assertTrue(annots.map { it.subtype }.containsAll(listOf("Highlight", "Text")), annots.map { it.subtype }.toString())
            assertEquals("Kontrol et", annots.first { it.subtype == "Text" }.contents)
        }
    }

    @Test
    fun rotatesDeletesAndReordersPages(@TempDir dir: File) {
        // Pages start as Bir, Iki, Uc; rotating page 0 and deleting page 1 leaves Bir (90°), Uc,
        // and dropping index 1 at 0 gives Uc, Bir, so the rotation must follow Bir to index 1.
        val st = open(made(dir, "uc", listOf("Bir"), listOf("Iki"), listOf("Uc")))
        val ts = PdfToolsUi.of(st)
        // Page cards in the "Sayfaları düzenle" grid: select, rotate, delete, drag.
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.rotate(st, ts, 90)
        PdfPageActions.click(st, ts, 1, false, false); PdfPageActions.delete(st, ts)
        PdfPageActions.drop(st, ts, 1, 0)
        val out = PdfExport.export(st.doc, File(dir, "sirali.pdf")).file
        Loader.loadPDF(out).use { pd ->
            assertEquals(2, pd.numberOfPages)
            assertEquals(listOf("Uc", "Bir"), (0..1).map { PdfText.text(pd, it).trim() })
            assertEquals(90, pd.getPage(1).rotation)
        }
    }

    @Test
    fun aDuplicatedPageKeepsItsTurnAndItsOwnDrawing(@TempDir dir: File) {
        // A page saved once by the program has its content as a stream array.
        val once = PdfExport.export(open(made(dir, "tek", listOf("Asil"))).doc, File(dir, "bir.pdf")).file
        val st = open(once)
        val ts = PdfToolsUi.of(st)
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.rotate(st, ts, 90)
        PdfPageActions.duplicate(st, ts)
        // After duplicating, the selection holds only the new copy, so its single index says which
        // page is the copy.
        val copy = ts.pageSel.single()
        st.change { st.doc.pages[copy].elements.add(DocText(RichText.plain("Kopya notu")).at(20f, 60f, 150f, 10f)) }
        val out = PdfExport.export(st.doc, File(dir, "cift.pdf")).file
        Loader.loadPDF(out).use { pd ->
            assertEquals(listOf(90, 90), (0..1).map { pd.getPage(it).rotation })
            // With two pages, 1 - copy is the original, which must not show the text drawn on the
            // copy.
            assertFalse("Kopya notu" in PdfText.text(pd, 1 - copy), PdfText.text(pd, 1 - copy))
            assertTrue("Kopya notu" in PdfText.text(pd, copy), PdfText.text(pd, copy))
        }
    }

    @Test
    fun mergesTwoPdfsAndAnImageAndSplitsOne(@TempDir dir: File) {
        val a = made(dir, "a", listOf("A1"), listOf("A2"))
        val b = made(dir, "b", listOf("B1"))
        val png = File(dir, "resim.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        DocNav.editor = null
        // "Dosyaları birleştir" → the merge window's list → "Birleştir".
        PdfMerge.start(listOf(a, b, png))
        PdfMerge.mergeAndOpen()
        val t0 = System.currentTimeMillis()
        // Merging finishes in the background; the loop waits up to 20 s for the new editor, and
        // the asserts below report if it never came.
        while (DocNav.editor == null && System.currentTimeMillis() - t0 < 20_000) Thread.sleep(50)
        assertNull(PdfMerge.message)
        // Two pages from a, one from b and one for the image give four.
        assertEquals(4, DocNav.editor!!.doc.pages.size)
        // "Belgeyi böl" with the defaults: one file per page.
        val msg = tool("split", PdfTarget.FileIn(a))
        // The split writes one file per page into a folder named from the source; sorting puts the
        // second page's file at index 1.
        val parts = File(dir, "a-" + td("sayfalar")).listFiles()!!.sorted()
        assertEquals(2, parts.size, msg)
        assertEquals("A2", text(parts[1]).trim())
    }

    @Test
    fun redactsAWordAndAddsAWatermarkAndBatesNumbers(@TempDir dir: File) {
        val st = open(made(dir, "gizli", listOf("Parola kirmizi yazildi"), listOf("Ikinci sayfa")))
        redact(st, "kirmizi")
        tool("watermark", PdfTarget.Doc(st), "text" to "TASLAK")
        tool("bates", PdfTarget.Doc(st), "prefix" to "JNT")
        val out = PdfExport.export(st.doc, File(dir, "karartilmis.pdf")).file
        Loader.loadPDF(out).use { pd ->
            // The watermark's rotated letters come out in pieces: compare without white space.
            val p1 = PdfText.text(pd, 0).filterNot { it.isWhitespace() }
            assertTrue("Parola" in p1 && "kirmizi" !in p1, p1)
            // Bates numbers use the given prefix and six digits counting from 1, one per page.
            assertTrue("TASLAK" in p1 && "JNT000001" in p1, p1)
            assertTrue("JNT000002" in PdfText.text(pd, 1))
        }
    }

    @Test
    fun protectsWithAPasswordAndOpensItAgain(@TempDir dir: File) {
        val src = made(dir, "rapor", listOf("Gizli rapor"))
        tool("encrypt", PdfTarget.FileIn(src), "user" to "parola1")
        val locked = File(dir, "rapor-korumali.pdf")
        assertTrue(PdfSecurity.needsPassword(locked))
        // Encryption key length as PDFBox reports it, in bits.
        assertEquals(256, Loader.loadPDF(locked, "parola1").use { it.encryption.length })
        val st = open(locked, "parola1")
        assertTrue("Gizli rapor" in PdfText.text(PdfUi.pdfOf(PdfTarget.Doc(st))))
    }

    @Test
    fun signsWithACertificateItMadeAndVerifies(@TempDir dir: File) {
        val src = made(dir, "sozlesme", listOf("Sozlesme metni"))
        val id = File(dir, "kimlik.p12")
        // The picked file is where createid writes the new identity, which the sign step then
        // reads with the same password.
        tool("createid", PdfTarget.FileIn(src), "name" to "Deniz Kaya", "email" to "deniz@example.com",
            "password" to "imza123", picked = listOf(id))
        tool("sign", PdfTarget.FileIn(src), "password" to "imza123", "reason" to "Onay", picked = listOf(id))
        val signed = File(dir, "sozlesme-imzali.pdf")
        assertEquals(tdf("%d imza, %d geçerli", 1, 1), tool("verify", PdfTarget.FileIn(signed)))
        // A changed byte breaks the signature.
        val bytes = signed.readBytes()
        // Changing a byte outside the signature's own contents breaks the digest over the signed
        // byte range, so verify still finds the signature but counts it invalid.
        bytes[12] = (bytes[12] + 1).toByte()
        val bad = File(dir, "bozuk.pdf").apply { writeBytes(bytes) }
        assertEquals(tdf("%d imza, %d geçerli", 1, 0), tool("verify", PdfTarget.FileIn(bad)))
    }

    @Test
    fun validatesTheSignedFileAnOpenDocumentCameFrom(@TempDir dir: File) {
        val src = made(dir, "sozlesme", listOf("Sozlesme metni"))
        val id = File(dir, "kimlik.p12")
        tool("createid", PdfTarget.FileIn(src), "name" to "Deniz Kaya", "password" to "imza123", picked = listOf(id))
        tool("sign", PdfTarget.FileIn(src), "password" to "imza123", picked = listOf(id))
        val st = open(File(dir, "sozlesme-imzali.pdf"))
        // The open document's target is verified against the signed file it was opened from.
        assertEquals(tdf("%d imza, %d geçerli", 1, 1), tool("verify", PdfTarget.Doc(st)))
    }

    @Test
    fun fillsAFormFieldAndComparesTwoPdfs(@TempDir dir: File) {
        val form = File(dir, "basvuru.pdf")
        PDDocument().use { pd ->
            val page = PDPage(PDRectangle.A4); pd.addPage(page)
            val af = PDAcroForm(pd); pd.documentCatalog.acroForm = af
            val f = PDTextField(af).apply { partialName = "ad" }
            // The widget gets a rectangle on the page and is added to the page's annotations as
            // well as the form's fields, so the editor finds a field box there.
            val w = f.widgets.first().apply { rectangle = PDRectangle(60f, 700f, 200f, 20f); setPage(page) }
            page.annotations.add(w as PDAnnotationWidget); af.fields.add(f)
            pd.save(form)
        }
        val st = open(form)
        // The field box on the page takes the typed value.
        assertNotNull(st.doc.pages[0].elements.filterIsInstance<DocFieldBox>().firstOrNull { it.name == "ad" })
        // Form values are kept by field name on the document and written into the field on export.
        st.change { st.doc.formValues["ad"] = "Deniz Kaya" }
        val out = PdfExport.export(st.doc, File(dir, "dolu.pdf")).file
        assertEquals("Deniz Kaya", Loader.loadPDF(out).use { pd -> PdfForms.read(pd).first { it.name == "ad" }.value })

        // Araçlar › "Dosyaları karşılaştır".
        val a = made(dir, "v1", listOf("Teslim tarihi pazartesi olacak"))
        val b = made(dir, "v2", listOf("Teslim tarihi cuma olacak"))
        // Only "pazartesi" versus "cuma" differs, giving one deleted and one added section; a file
        // compared with itself yields the "same" message.
        assertEquals(tdf("%d silinen, %d eklenen bölüm", 1, 1), tool("compare", PdfTarget.FileIn(a), picked = listOf(b)))
        assertEquals(td("Metinler aynı"), tool("compare", PdfTarget.FileIn(a), picked = listOf(a)))
        assertFalse(PdfCompare.compare(a, b).left.none { it.kind == PdfCompare.Kind.DEL && "pazartesi" in it.text })
    }

    @Test
    fun keepsTheLastPageAndRefusesAWrongPasswordAndReadsRanges(@TempDir dir: File) {
        val st = open(made(dir, "iki", listOf("Bir"), listOf("Iki")))
        val ts = PdfToolsUi.of(st)
        // The second click's true flag adds page 1 to the selection, so deleting would remove
        // every page and is refused with a message.
        PdfPageActions.click(st, ts, 0, false, false); PdfPageActions.click(st, ts, 1, true, false)
        PdfPageActions.delete(st, ts)
        assertEquals(2, st.doc.pages.size)
        assertEquals(td("Belgede en az bir sayfa kalmalı"), st.message)

        tool("encrypt", PdfTarget.FileIn(File(dir, "iki.pdf")), "user" to "dogru1")
        val locked = File(dir, "iki-korumali.pdf")
        // check tries the password against the file directly, with no editor involved.
        assertFalse(PdfSecurity.check(locked, "yanlis"))
        assertTrue(PdfSecurity.check(locked, "dogru1"))
        // Typed ranges are 1-based; reversed ones drop out, overlong ones stop at the last page.
        assertEquals(listOf(1..1, 3..5), PdfOps.parseRanges("3-1, 2, 4-9", 6))
    }
}
