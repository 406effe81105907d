package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlinx.coroutines.runBlocking
import javax.imageio.ImageIO
import java.io.File

/** Documents from the DOCS page: write and export, business templates. */
class DocJobsTest {
    @Test
    fun writesATwoPageDocumentWithChartsAndQrAndExportsPdfAndPng(@TempDir dir: File) {
        // DOCS page → template card "letterhead" → editor; the pages grid adds a blank second page.
        DocQuick.newFromTemplate("letterhead", "tr")
        val st = DocNav.editor!!
        PdfPageActions.blank(st, PdfToolsUi.of(st))
        assertEquals(2, st.doc.pages.size)
        // The canvas places the chosen tool where the page is pressed.
        DocActions.place(st, DocTool.HEADING, 1, 20f, 20f, null)
        DocTextOps.end(st)
        DocActions.place(st, DocTool.TABLE, 1, 20f, 40f, null)
        val csv = File(dir, "sales.csv").apply { writeText("Ay;Satış\nOcak;12\nŞubat;30\nMart;21\n") }
        val xlsx = File(dir, "cost.xlsx").apply { writeBytes(Xlsx.write(listOf(listOf("Ay", "Gider"), listOf("Ocak", 7), listOf("Şubat", 9)))) }
        for ((f, y) in listOf(csv to 70f, xlsx to 140f)) {
            DocActions.place(st, DocTool.CHART, 1, 20f, y, null)
            // The chart sheet's "CSV / XLSX içe aktar" chip loads the file into the chart's data.
            val c = st.selected().single().second as DocChart
            val data = ChartImport.fromFile(f)!!
            st.change { c.spec = DocChartLink.specOf(c.spec)!!.apply { this.data = data }.toJson() }
        }
        DocActions.place(st, DocTool.QR, 1, 160f, 4f, null)
        // The insert bar's field for the selected QR code.
        val qr = st.selected().single().second as DocQr
        st.change("qr-" + qr.id) { qr.text = "https://jointo.example/doc" }
        val doc = st.doc
        val charts = doc.pages[1].elements.filterIsInstance<DocChart>().map { DocChartLink.specOf(it.spec)!!.data }
        assertEquals(listOf("Satış", "Gider"), charts.map { it.series.single() })
        assertEquals(30.0, charts[0].value(1, 0))
        // The export sheet's "Kaydet": PDF, then PNG, each for pages 1-2.
        val fmt = mutableStateOf("pdf")
        val off = mutableStateOf(false)
        fun save(file: File) = runBlocking {
            exportSheetSaveOne(listOf(0..1), doc.copy(), file, fmt, off, mutableStateOf(true), off, mutableStateOf(72), mutableStateOf(true), st)
        }
        save(File(dir, "rapor.pdf"))
        Loader.loadPDF(File(dir, "rapor.pdf")).use { pd ->
            assertEquals(2, pd.numberOfPages)
            assertTrue("Başlık" in PdfText.text(pd, 1))
            // The QR code on page 2 reads back.
            val img = PDFRenderer(pd).renderImageWithDPI(1, 200f)
            val qr = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(img))))
            assertEquals("https://jointo.example/doc", qr.text)
        }
        fmt.value = "png"
        save(File(dir, "rapor.png"))
        val pngs = dir.listFiles { f -> f.extension == "png" }!!
        assertEquals(2, pngs.size, st.message)
        assertTrue(pngs.all { ImageIO.read(it).width > 500 })
        DocNav.close()
        assertEquals(5, DocStore.load(doc.id)!!.pages[1].elements.size)
    }

    @Test
    fun makesAProformaWithTwoLinesVatAndTheAmountInWords(@TempDir dir: File) {
        // Home › DOCS › "Proforma / teklif" › "Proforma fatura".
        DocQuick.newFromTemplate("proforma", "tr")
        val st = DocNav.editor!!
        val items = st.doc.byRole("items") as DocTable
        // The table sheet writes the cells: two lines with their quantity, price and VAT.
        st.change {
            val body = items.rows.filter { !it.header }
            // Columns: #, description, quantity, unit, unit price, discount, VAT, amount.
            fun put(r: DocRow, vararg v: String) = listOf(1, 2, 4, 5, 6).zip(v).forEach { (i, s) -> r.cells[i].text = s }
            // The sample rows past the first two are deleted.
            items.rows.removeAll(body.drop(2))
            put(body[0], "Kalem", "2", "100", "0", "20")
            put(body[1], "Defter", "1", "50", "0", "10")
        }
        DocNav.close()
        val doc = DocStore.load(st.doc.id)!!
        val t = BusinessCalc.totals(doc)
        assertEquals("295.00", t.grand.toPlainString())
        val out = PdfExport.export(doc, File(dir, "proforma.pdf")).file
        val text = PdfText.text(out).replace(Regex("\\s+"), " ")
        assertTrue("Yalnız iki yüz doksan beş TL" in text, text)
        assertTrue("PROFORMA" in text, text)
    }

    @Test
    fun showsEachPagesOwnNumberInAPageFieldBox(@TempDir dir: File) {
        // A text box with the page field on each of two pages; each box shows its own page.
        DocQuick.newFromTemplate("letterhead", "tr")
        val st = DocNav.editor!!
        PdfPageActions.blank(st, PdfToolsUi.of(st))
        st.change {
            st.doc.pages.forEach { p ->
                p.elements.add(DocText(RichText.plain("Kutu {{page}}")).apply { x = 20f; y = 230f; w = 60f; h = 10f })
            }
        }
        DocNav.close()
        val out = PdfExport.export(DocStore.load(st.doc.id)!!, File(dir, "sayfa.pdf")).file
        assertTrue("Kutu 1" in PdfText.text(out, 0), PdfText.text(out, 0))
        assertTrue("Kutu 2" in PdfText.text(out, 1), PdfText.text(out, 1))
    }

    @Test
    fun importsANegativeAmountWithACurrencySignIntoAChart() {
        // The chart sheet's "CSV / XLSX içe aktar" with a minus written before the lira sign.
        val data = ChartImport.fromText("Ay;Gider\nOcak;-₺12\nŞubat;₺30\n")!!
        assertEquals(-12.0, data.value(0, 0))
        assertEquals(30.0, data.value(1, 0))
    }
}
