package com.dorviren.jointo

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Slide self-checks: every template builds a deck, its slides render with content, and PPTX
 * export writes a package that [PptxCheck] accepts and [PptxReader] reads back.
 */
object SlideSelfTest {

    /** Share of sampled pixels that are not white: 0 for an empty slide. */
    private fun ink(img: Image): Float {
        val b = Bitmap.makeFromImage(img)
        var n = 0; var ink = 0
        for (y in 0 until img.height step 3) for (x in 0 until img.width step 3) {
            n++
            if (b.getColor(x, y) and 0xFFFFFF != 0xFFFFFF) ink++
        }
        return if (n == 0) 0f else ink.toFloat() / n
    }

    /** Final state of slide [page] (all its clicks played). */
    private fun render(deck: SlideDeck, page: Int, w: Int): Image =
        SlideRender.image(deck, SlideState.done(page, deck.steps(page).clicks), w)

    /** Plain text of the text boxes of [p], whitespace collapsed. */
    private fun text(p: DocPage): String =
        p.elements.filterIsInstance<DocText>().joinToString(" ") { it.rich.plain }
            .replace(Regex("\\s+"), " ").trim()

    /**
     * [check] runs each case by name; a block returns its summary and fails by throwing.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {
        val dir = File(outDir, "slides").apply { mkdirs() }

        check("slayt: tüm şablonlar deste kurar, slaytlar içerikle çizilir") {
            val ids = SlideTemplates.ids()
            check(ids.isNotEmpty()) { "şablon yok" }
            val empty = mutableListOf<String>()
            var slides = 0
            for (id in ids) {
                val doc = SlideTemplates.create(id, "tr")
                check(doc.pages.isNotEmpty()) { "$id: slayt yok" }
                val deck = SlideDeck(doc)
                val img = render(deck, 0, 480)
                // Every template's first slide carries a title or a picture.
                if (ink(img) < 0.005f) empty += id
                File(dir, "$id-01.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                slides += doc.pages.size
            }
            check(empty.isEmpty()) { "boş çizilen ilk slaytlar: $empty" }
            // Two different slides of one deck must not render the same.
            val doc = SlideTemplates.create(ids.first(), "tr")
            check(doc.pages.size >= 2) { "${ids.first()}: tek slayt" }
            val deck = SlideDeck(doc)
            val d = SlideRender.diff(render(deck, 0, 480), render(deck, 1, 480))
            check(d > 1.0) { "slayt 1 ve 2 aynı çizildi (fark $d)" }
            "${ids.size} şablon, $slides slayt; ilk slaytlar çizildi; 1↔2 farkı %.1f".format(d)
        }

        check("slayt: PPTX dışa aktarma geçerli paket, geri okunur") {
            val id = SlideTemplates.ids().first()
            val doc = SlideTemplates.create(id, "tr")
            val f = File(dir, "$id.pptx")
            val r = PptxWriter.write(doc, f)
            val want = SlideExport.slides(doc).ifEmpty { doc.pages.indices.toList() }
            check(f.isFile && r.bytes == f.length() && r.slides == want.size) {
                "PPTX sonucu: ${r.slides} slayt, ${r.bytes} bayt (beklenen ${want.size} slayt)"
            }
            val problems = PptxCheck.validate(f)
            check(problems.isEmpty()) { "PPTX geçersiz: $problems" }
            val back = PptxReader.read(f)
            check(back.pages.size == want.size) { "geri okunan slayt sayısı ${back.pages.size}, beklenen ${want.size}" }
            // The longest word of the first slide's text survives the round trip.
            val word = text(doc.pages[want.first()]).split(' ').maxByOrNull { it.length }.orEmpty()
            check(word.isEmpty() || word in text(back.pages[0])) { "ilk slaytta «$word» yok: «${text(back.pages[0])}»" }

            // The checker itself must see a broken package: the same file without its first slide.
            val broken = File(dir, "$id-bozuk.pptx")
            ZipFile(f).use { z ->
                ZipOutputStream(broken.outputStream()).use { o ->
                    for (e in z.entries()) if (e.name != "ppt/slides/slide1.xml") {
                        o.putNextEntry(ZipEntry(e.name)); z.getInputStream(e).use { it.copyTo(o) }; o.closeEntry()
                    }
                }
            }
            val found = PptxCheck.validate(broken)
            check(found.isNotEmpty()) { "eksik slayt parçası fark edilmedi" }
            "$id: ${r.slides} slayt, ${r.bytes} bayt, PptxCheck temiz, geri okundu; bozuk kopyada ${found.size} sorun bulundu"
        }
    }
}
