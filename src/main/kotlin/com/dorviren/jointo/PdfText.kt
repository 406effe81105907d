package com.dorviren.jointo

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * PDF metin çıkarımı — PDFBox `PDFTextStripper` üzerine ince sarmalayıcı.
 */
object PdfText {

    /** Belge metni (sayfa sırası korunur). [page] verilirse tek sayfa. */
    fun text(pd: PDDocument, page: Int? = null): String {
        val st = PDFTextStripper()
        // page is zero-based, while the stripper's page range is one-based and inclusive, so page
        // 0 becomes pages 1 to 1.
        if (page != null) { st.startPage = page + 1; st.endPage = page + 1 }
        return st.getText(pd)
    }

    fun text(f: File, page: Int? = null): String =
        Loader.loadPDF(f).use { text(it, page) }

    /** Sayfadaki metni konumlarıyla döndürür: konuma göre sıralanan her
     *  metin parçası bir satır öğesi olur. Koordinatlar üst-sol kökenli, mm. */
    fun lines(pd: PDDocument, page: Int): List<PdfTextLine> {
        val out = ArrayList<PdfTextLine>()
        val st = object : PDFTextStripper() {
            override fun writeString(text: String, ps: MutableList<TextPosition>) {
                if (ps.isEmpty() || text.isBlank()) return
                val x0 = ps.minOf { it.xDirAdj }
                val x1 = ps.maxOf { it.xDirAdj + it.widthDirAdj }
                val h = ps.maxOf { it.heightDir }.coerceAtLeast(1f)
                val y = ps.maxOf { it.yDirAdj }   // alt çizgi
                // There are 72 pt per inch and 25.4 mm per inch. For example, an A4 width of 595
                // pt is about 210 mm.
                val pt = 2.8346457f   // mm başına nokta
                // The top edge is the baseline minus the height. The box is made 25% taller, so
                // h=10 pt gives 12.5 pt, about 4.41 mm.
                out += PdfTextLine(text,
                    x0 / pt, (y - h) / pt, (x1 - x0) / pt, h * 1.25f / pt,
                    ps.maxOf { it.fontSizeInPt })
            }
        }
        st.sortByPosition = true
        st.startPage = page + 1; st.endPage = page + 1
        // The returned text is discarded. This call only drives writeString, which fills out.
        st.getText(pd)
        return out
    }
}
