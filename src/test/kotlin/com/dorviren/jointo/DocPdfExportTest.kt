/*
 * Builds documents in memory or from an opened PDF, exports them with PdfExport.export and reads
 * the file back with PDFBox to check it. The first test writes one text element on each of two
 * pages and checks the page count and the extracted text. The second opens a blank two-page PDF
 * through PdfImport, adds a half-transparent shape to each page, and checks that every exported
 * page keeps the shape's alpha.
 */
package com.dorviren.jointo

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.math.abs

class DocPdfExportTest {
    @Test
    fun writesATwoPageDocumentAsPdf(@TempDir dir: File) {
        // The bundled Jakarta faces are classpath resources; without them PdfSink has no font at all,
        // so a system face stands in for jakarta:400 on a machine that lacks them.
        if (DocFonts.bytes("jakarta:400") == null) {
            DocFonts.registerFile("jakarta", 400, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
        }
        val doc = DocProject(name = "Export test")
        // Each word gets its own page, so the loop yields exactly the two pages asserted below.
        for (word in listOf("Birinci", "Ikinci")) {
            doc.pages.add(DocPage().also { p ->
                p.elements.add(DocText(RichText.plain("$word sayfa")).at(20f, 20f, 120f, 20f))
            })
        }
        val out = File(dir, "test.pdf")
        val r = PdfExport.export(doc, out)
        // The page count reported by the export result must agree with the count PDFBox reads from
        // the file.
        assertEquals(2, r.pages)
        Loader.loadPDF(out).use { pd ->
            assertEquals(2, pd.numberOfPages)
            val text = PDFTextStripper().getText(pd)
            assertTrue("Birinci sayfa" in text && "Ikinci sayfa" in text, text)
        }
    }

    @Test
    fun aSeeThroughShapeStaysSeeThroughOnEveryPdfPage(@TempDir dir: File) {
        val src = File(dir, "bos.pdf")
        // The source PDF is made with PDFBox itself, so the test needs no fixture file.
        PDDocument().use { pd -> repeat(2) { pd.addPage(PDPage(PDRectangle.A4)) }; pd.save(src) }
        val doc = PdfImport.open(src)
        // The same half-transparent red box on both pages of the opened PDF.
        for (p in doc.pages) p.elements.add(DocShape().also { it.fill = 0x80FF0000.toInt() }.at(20f, 20f, 50f, 30f))
        val out = PdfExport.export(doc, File(dir, "yari.pdf")).file
        Loader.loadPDF(out).use { pd ->
            for (i in 0..1) {
                val res = pd.getPage(i).resources
                // PDF transparency lives in extended graphics states, and fill alpha is their
                // non-stroking constant. A fill alpha byte of 0x80 gives 128/255 ≈ 0.502, which is
                // within 0.01 of 0.5.
                val alphas = res.extGStateNames.map { res.getExtGState(it).nonStrokingAlphaConstant }
                // Checking each page on its own means a state that reaches only the first page
                // still fails, and the page number appears in the message.
                assertTrue(alphas.any { it != null && abs(it - 0.5f) < 0.01f }, "sayfa ${i + 1}: $alphas")
            }
        }
    }
}
