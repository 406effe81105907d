package com.dorviren.jointo

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/**
 * Bir PDF sayfasının içerik düzenlemelerini (görsel gizleme, alan silme) PDFBox sayfasına
 * uygular.
 */
object PdfPageEdits {

    /**
     * `PdfImages` ve `PdfRedact`'in döndürdüğü sayıların toplamını döndürür; düzenlenmemiş
     * sayfada 0.
     */
    fun apply(pd: PDDocument, page: PDPage, dp: DocPage): Int {
        // Unedited pages are left as they are and count as zero changes.
        if (!dp.pdfEdited) return 0
        var n = 0
        n += PdfImages.remove(pd, page, dp.hideImgs)
        if (dp.erase.isNotEmpty()) {
            // Silme alanları mm cinsinden görüntü koordinatlarında; PDFBox kullanıcı uzayına çevrilir.
            val dm = PdfExport.displayMatrix(page)
            // 72 pt per inch divided by 25.4 mm per inch; 10 mm becomes about 28.35 pt.
            val vb = 2.8346457f  // mm → pt
            val uy = dp.erase.map { rr ->
                val display = floatArrayOf(
                    rr[0] * vb, rr[1] * vb, rr[2] * vb, rr[3] * vb)
                PdfExport.userRect(dm, display)
            }
            n += PdfRedact.apply(pd, page, uy)
        }
        return n
    }

    /**
     * Sayfanın düzenlemelerinden üretilen anahtar eki; düzenlenmemiş sayfada boş.
     */
    fun key(dp: DocPage): String = if (!dp.pdfEdited) "" else
        "#e" + ("${dp.erase.joinToString(";") { e -> e.joinToString(",") }}|" +
                dp.hideImgs.joinToString(",")).hashCode()
}
