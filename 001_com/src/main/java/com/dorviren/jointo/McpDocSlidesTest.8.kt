package com.dorviren.jointo

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

object McpDocSlidesTest {

    private val docs = mutableListOf<String>()

    /** Uçtan uca: bir sunum MCP araçlarıyla kurulur, doğrulanır ve PPTX, PDF ve
     *  notlu PDF olarak dışa aktarılır.
     *
     *  Zincire giren araçlar: create_presentation · set_slide_theme · add_slide
     *  (content/image/closing) · doc_delete_elements · doc_add_element (chart) ·
     *  set_notes · set_slide_animation · set_transition · export_presentation. */
    private fun e2eDeck(sceneDir: File): String {
        val mcp = session()

        // ── İçerik. Türkçe karakter ve bir görsel ─────────────────────────────
        val title = "Keçe Atölyesi 2026: Çocuklar İçin Şık Öğrenme"
        val id = call(mcp, "create_presentation", j(
                "layout" to "title",
                "name" to title, "theme" to "corporate", "lang" to "tr")).getString("id")
        docs += id
        call(mcp, "set_slide_theme", j(
                "accent" to "#13452D", "cover_background" to "#13452D",
                "heading_font" to "montserrat", "body_font" to "nunito",
                "ornament" to "bar"))

        val img = png("atolye.png", 0xFF2BB673.toInt(), 320, 200)
        call(mcp, "add_slide", j(
                "layout" to "content", "title" to "Neden keçe?",
                "body" to "- Dokunsal öğrenme\n- Güvenli ve yıkanabilir\n- Öğretmenler için hazır şablonlar"))
        call(mcp, "add_slide", j(
                "layout" to "image", "title" to "Atölyeden görüntü",
                "body" to "Öğrenciler ilk kuklalarını dikiyor.", "image" to img.absolutePath))
        // Boş bırakılan gövde yer tutucusu silinir, yerine grafik eklenir.
        call(mcp, "add_slide", j(
                "layout" to "content", "title" to "Katılım büyüyor", "body" to " "))
        // The slide number is one-based for doc_add_element, while pages is zero-based, hence
        // chartSlide - 1. Slide 4 is the third add_slide after the title.
        val chartSlide = 4
        val dd = doc(id)
        // If the slide has no body placeholder, nothing is deleted and the chart is still added.
        dd.pages[chartSlide - 1].elements
            .firstOrNull { it.role == "ph:body" }
            ?.let { call(mcp, "doc_delete_elements", j("elements" to it.id)) }
        val chart = call(mcp, "doc_add_element", j(
                "kind" to "chart", "page" to chartSlide, "x" to 40, "y" to 60,
                "w" to 260, "h" to 110,
                "chart" to j("type" to "bar", "title" to "Öğrenci sayısı",
                    "data" to j("series" to arr("2025", "2026"),
                        "rows" to arr(arr("Ocak", 12, 18), arr("Şubat", 15, 24), arr("Mart", 20, 31))))))
                .getString("element")
        call(mcp, "add_slide", j(
                "layout" to "closing", "title" to "Teşekkürler",
                "subtitle" to "bilgi@ornek.example"))

        // ── Geçiş, notlar ve canlandırma.
        call(mcp, "set_transition", j("kind" to "fade", "duration" to 0.6))
        // There is one note per slide, five in order. set_notes numbers slides from 1, hence i +
        // 1.
        listOf("Herkese hoş geldiniz.", "Keçenin faydalarını anlatın.",
               "Görseli kısaca açıklayın.", "Büyümeyi vurgulayın.", "Soruları alın.")
            .forEachIndexed { i, nt ->
                call(mcp, "set_notes", j("slide" to i + 1, "notes" to nt))
            }
        // pages[1] is the "Neden keçe?" content slide.
        val body = doc(id).pages[1].elements.first { it.role == "ph:body" }.id
        call(mcp, "set_slide_animation", j(
                "element" to body, "effect" to "slide", "direction" to "left", "trigger" to "click"))
        call(mcp, "set_slide_animation", j(
                "element" to chart, "effect" to "stitch", "trigger" to "with", "duration" to 1.2))

        // ── Destenin yapısı: sayfa sayısı, geçişler, notlar ve girişler.
        val d = doc(id)
        val okFade = d.pages.all { it.slide?.transition == SlideTransition.FADE }
        val okNot = d.pages.all { !it.slide?.notes.isNullOrBlank() }
        check(d.pages.size == 5 && okFade && okNot) { "deste" }
        // single() fails if a slide holds zero or several animations, so each of these slides must
        // carry exactly one.
        check(d.pages[1].slide!!.anims.single().preset == AnimPreset.SLIDE &&
              d.pages[3].slide!!.anims.single().preset == AnimPreset.STITCH) { "girişler" }

        val pptx = File(getDir(), "mcp-e2e-sunum.pptx")
        val pdf = File(getDir(), "mcp-e2e-sunum.pdf")
        call(mcp, "export_presentation", j("path" to pptx.absolutePath, "format" to "pptx"))
        call(mcp, "export_presentation", j("path" to pdf.absolutePath, "format" to "pdf"))

        // PPTX doğrulanır ve geri okunur: slayt sayısı, metin ve ilk slaydın notu.
        check(PptxCheck.validate(pptx).isEmpty()) { "PPTX geçersiz: ${PptxCheck.validate(pptx)}" }
        val back = PptxReader.read(pptx)
        check(back.pages.size == 5) { "PPTX slayt sayısı ${back.pages.size}" }
        // Whitespace is collapsed so phrases split across lines or runs still match.
        val ptxt = back.pages.flatMap { p -> p.elements.filterIsInstance<DocText>().map { it.rich.plain } }
            .joinToString(" ").replace(Regex("\\s+"), " ")
        for (s in listOf("Keçe Atölyesi 2026", "Neden keçe?", "Dokunsal öğrenme",
                         "Atölyeden görüntü", "Teşekkürler")) {
            check(s in ptxt) { "PPTX metninde yok: $s" }
        }
        check(back.pages[0].slide?.notes == "Herkese hoş geldiniz.") {
            "PPTX notu: ${back.pages[0].slide?.notes}"
        }

        // PDF: sayfa sayısı, metin ve görselin çizildiği yer.
        check(PdfOps.pageCount(pdf) == 5) { "PDF sayfa ${PdfOps.pageCount(pdf)}" }
        val t = PdfText.text(pdf).replace(Regex("\\s+"), " ")
        for (s in listOf("Keçe Atölyesi 2026", "Çocuklar İçin Şık Öğrenme",
                         "Güvenli ve yıkanabilir", "Öğrenciler ilk kuklalarını dikiyor",
                         "Teşekkürler")) {
            check(s in t) { "PDF metninde yok: $s" }
        }
        val im = d.pages[2].elements.first { it.role == "ph:image" }
        // renderImage takes a zero-based page index and scale 1.0 renders at 72 dpi, so page 2 is
        // the third slide, the image slide read from d.pages[2].
        val image = Loader.loadPDF(pdf).use {
            PDFRenderer(it).renderImage(2, 1.0f)
        }
        // Milimetre konumu 72 dpi görüntüde piksele çevrilir.
        fun renk(x: Float, y: Float): Int = image.getRGB(
            ((x + 4f) * 2.8346457f).toInt(), ((y + 6f) * 2.8346457f).toInt())
        // Multiplying by 2.8346457 (72 / 25.4) turns millimetres into pixels at 72 dpi. The +4 and
        // +6 mm offsets sample just inside the image instead of on its edge: at x = 10 mm the
        // column is (10 + 4) * 2.8346 ≈ 39 px. The fill 0xFF2BB673 has red 43 and green 182, which
        // clears the red < 90 and green > 150 test.
        val px = renk(im.x, im.y)
        // Görselin sol üst köşesine yakın piksel PDF çıktısında yeşil olmalı.
        check(px shr 16 and 0xFF < 90 && px shr 8 and 0xFF > 150) {
            "görsel soluk: #%06X".format(px and 0xFFFFFF)
        }

        // Notlu PDF ayrı dosyaya aktarılır.
        val notes = File(getDir(), "mcp-e2e-sunum-notlar.pdf")
        call(mcp, "export_presentation", j(
                "path" to notes.absolutePath, "format" to "pdf", "notes" to true))
        check("Büyümeyi vurgulayın." in PdfText.text(notes).replace(Regex("\\s+"), " ")) {
            "notlu PDF"
        }

        // Üretilen dosyalar sahne klasörüne kopyalanır.
        for (f in listOf(pptx, pdf, notes)) f.copyTo(File(sceneDir, f.name), overwrite = true)
        // Integer division truncates, so a file under 1 KB reports 0 KB.
        return "5 slayt; PPTX ${pptx.length() / 1024} KB, PDF ${pdf.length() / 1024} KB"
    }

}
