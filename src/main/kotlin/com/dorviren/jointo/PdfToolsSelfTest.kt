/*
 * Runs end-to-end checks of the PDF tooling. It builds small source PDFs with PDFBox, pushes them
 * through the app's page, annotation, find/replace, stamping, compression, encryption, signing,
 * conversion and tool-call layers, and reads the results back with PDFBox. `run` calls the
 * supplied `check` callback once per feature area with a label and a block; the block throws on
 * the first failed expectation and otherwise returns a short summary string. The tool-call block
 * works in the app output directory and deletes its `mcp-` files at the end; every other block
 * writes into one `pdftools` directory under `outDir`. `makePdf` and `makeImagePdf` are the shared
 * fixtures, and `texts` and `compact` turn output files back into comparable page text.
 */
package com.dorviren.jointo

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Random
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import org.jetbrains.skia.EncodedImageFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canlı denetim: PDF araçları. Dosyaya yazan araçlar (filigran, üst/alt,
 * Bates, zemin, kırpma, boyut, özellikler, parola, imza) uçtan uca;
 * belge modelinin araçları (sayfa düzeni, yorumlar, bul/değiştir, kaydırma)
 * DocProject üzerinden dışa aktarılıp PDFBox ile geri okunarak doğrulanıyor.
 */
object PdfToolsSelfTest {

    /**
     * Compares with structural equality, so lists and strings match by content; the message puts
     * the expected value `b` first and the actual `a` second.
     */
    private fun eq(a: Any?, b: Any?, what: String) {
        if (a != b) throw IllegalStateException("$what: beklenen «$b», gelen «$a»")
    }

    /**
     * Loads the regular-weight font from the app's font bytes with subset embedding so Turkish
     * letters can be shown; the `!!` makes a missing font fail the fixture at once.
     */
    private fun font(pd: PDDocument): PDType0Font =
        PDType0Font.load(pd, ByteArrayInputStream(DocFonts.bytes("jakarta:400")!!), true)

    /** n sayfalık Türkçe metin + PDF yorumu (isteğe bağlı /Rotate) içeren kaynak. */
    fun makePdf(f: File, pages: Int, tag: String = "Sayfa", extra: List<String> = emptyList(),
                rotate: Int = 0, note: Boolean = false) {
        // Each page is A4 with the requested rotation and a large `$tag n` heading at (60, 770).
        // Body lines follow at 12 points, 22 points apart from y = 730, so with one extra line the
        // body sits at 730, 708 and 686.
        PDDocument().use { pd ->
            val fn = font(pd)
            repeat(pages) { i ->
                val p = PDPage(PDRectangle.A4)
                // The rotation is stored only as the page attribute, while the text below is still
                // drawn in unrotated coordinates; the rotated-page selection test depends on
                // exactly this.
                p.rotation = rotate
                pd.addPage(p)
                PDPageContentStream(pd, p).use { cs ->
                    cs.beginText(); cs.setFont(fn, 18f); cs.newLineAtOffset(60f, 770f)
                    cs.showText("$tag ${i + 1}"); cs.endText()
                    var y = 730f
                    listOf("İSTANBUL ve IŞIK ölçümleri: ğüşıöç", "Bu paragraf test için yazıldı.")
                        .plus(extra).forEach { l ->
                            cs.beginText(); cs.setFont(fn, 12f); cs.newLineAtOffset(60f, y)
                            cs.showText(l); cs.endText(); y -= 22f
                        }
                }
                // PDF yorum (Text not) — içe aktarım bunu oku, dışa yaz, ölç.
                if (note && i == 0) {
                    val a = PDAnnotationText()
                    a.rectangle = PDRectangle(400f, 760f, 20f, 20f)
                    a.contents = "Mevcut not: ğüşıöç"
                    a.titlePopup = "Gülçin"
                    // Builds the note's appearance stream before the page takes the annotation;
                    // the note goes on the first page only.
                    a.constructAppearances(pd)
                    p.annotations.add(a)
                }
            }
            // Saves while the document is still open inside `use`, which closes it right after.
            pd.save(f)
        }
    }

    /** Görsel ağırlıklı PDF — yüksek çözünürlüklü görseller; sıkıştırma bunu küçültmeli. */
    fun makeImagePdf(f: File) {
        PDDocument().use { pd ->
            val n = 2400
            // A 2400×2400 RGB raster of waves plus noise is stored losslessly, which keeps the
            // file large enough for the compression checks to show a drop of more than two thirds.
            val bi = BufferedImage(n, n, BufferedImage.TYPE_INT_RGB)
            // A fixed seed makes the noise, and so the file size, identical on every run.
            val rnd = Random(7)
            for (y in 0 until n) for (x in 0 until n) {  // doğal görünen yüksek frekans
                // Worked range: sin + cos spans −2..2, so v spans 8..248 before clamping. Red is
                // v, green is the horizontal ramp x·255/2400 (0..254), and blue is v plus 0..23 of
                // noise, capped at 255.
                val v = ((Math.sin(x / 37.0) + Math.cos(y / 53.0)) * 60 + 128).toInt().coerceIn(0, 255)
                bi.setRGB(x, y, (v shl 16) or ((x * 255 / n) shl 8) or (v + rnd.nextInt(24)).coerceAtMost(255))
            }
            // One image object is created and drawn on both pages rather than encoded twice.
            val img = LosslessFactory.createFromImage(pd, bi)
            repeat(2) {
                val p = PDPage(PDRectangle.A4); pd.addPage(p)
                // Drawn 555 points square, which is about 7.7 inches; sampled at 100 DPI that
                // would be roughly 771 pixels across.
                PDPageContentStream(pd, p).use { cs -> cs.drawImage(img, 20f, 120f, 555f, 555f) }
            }
            pd.save(f)
        }
    }

    /**
     * Watermark text can come out of extraction with spaces inside, so comparisons on such text
     * drop all whitespace first.
     */
    private fun compact(s: String) = s.filterNot { it.isWhitespace() }

    /**
     * Returns one text string per page in page order, opening and closing the file here.
     */
    private fun texts(f: File): List<String> =
        Loader.loadPDF(f).use { pd -> (0 until pd.numberOfPages).map { PdfText.text(pd, it) } }

    /**
     * Each block passed to `check` opens its own sources and shares only the output directory with
     * the others, so one block's failure does not leave state for the next.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // `mkdirs` does nothing when the directory already exists, so a rerun overwrites the files
        // in place.
        val dir = File(outDir, "pdftools").apply { mkdirs() }

        // ── sayfa düzeni ───────────────────────────────────────────────
        check("pdf araçları: sayfaları düzenle (taşı, döndür, çoğalt, sil, boş / dosyadan / görselden ekle, çıkar, böl)") {
            // Trace: S1–S4 become S4,S1,S2,S3 after the move, and S1 at index 1 is rotated.
            // Duplicating index 0 gives S4,S4,S1,S2,S3 with the copy at index 1, and deleting
            // index 4 drops S3. A blank at 2 gives S4,S4,blank,S1,S2, the two Ek pages go to the
            // end, and the image page goes first, for eight pages.
            val src = File(dir, "dort.pdf").also { makePdf(it, 4) }
            val d = PdfImport.open(src, "Düzen")
            PdfPages.move(d, listOf(3), 0)                       // 4→1, sonra 1,2,3
            PdfPages.rotate(d, listOf(1), 90)                    // 2. sayfa dikey → yatay
            eq(d.pages[1].rotation, 90, "döndürme")
            // A quarter turn must swap the model's millimetre width and height, so the A4 portrait
            // page now reports the larger width.
            check(d.pages[1].wMm > d.pages[1].hMm) { "döndürülen sayfa yatay olmalı" }
            PdfPages.duplicate(d, listOf(0)).also { eq(it, listOf(1), "çoğaltma dizini") }
            check(PdfPages.delete(d, listOf(4))) { "silme" }
            // Deleting every page must be refused with false and leave the pages in place; the
            // later count of eight depends on this.
            check(!PdfPages.delete(d, d.pages.indices.toList())) { "tüm sayfalar silinmemeli" }
            PdfPages.insertBlank(d, 2)
            val other = File(dir, "ek.pdf").also { makePdf(it, 2, "Ek") }
            // Inserting at `d.pages.size` appends after the last page.
            PdfPages.insertFile(d, other, d.pages.size)
            val png = File(dir, "gorsel.png").apply {
                val bi = BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB)
                val g = bi.createGraphics(); g.color = Color(0x13452D)
                g.fillRect(0, 0, 300, 200); g.dispose(); ImageIO.write(bi, "png", this)
            }
            // The same insert call accepts a PNG and makes it its own page at index 0; the 300×200
            // image is wider than tall, which the landscape check on page 0 later confirms.
            PdfPages.insertFile(d, png, 0)
            eq(d.pages.size, 8, "sayfa sayısı")
            val out = File(dir, "duzen.pdf")
            PdfTools.export(d, out)
            // The exported order must be image, S4, S4, blank, S1, S2, Ek 1, Ek 2; the image
            // page's text is not checked because it holds no text.
            val t = texts(out)
            eq(t.size, 8, "PDF sayfa sayısı")
            check(t[1].contains("Sayfa 4") && t[2].contains("Sayfa 4") && t[3].isBlank()
                && t[4].contains("Sayfa 1") && t[5].contains("Sayfa 2")
                && t[6].contains("Ek 1") && t[7].contains("Ek 2")) {
                "sıra: " + t.map { it.lineSequence().firstOrNull() }
            }
            Loader.loadPDF(out).use {
                // Index 4 is the rotated S1, so the model's quarter turn must reach the written
                // page as `/Rotate 90`.
                eq(it.getPage(4).rotation, 90, "PDF /Rotate")
                check(it.getPage(0).cropBox.width > it.getPage(0).cropBox.height) { "görsel sayfası yatay" }
            }

            // Çıkar: yalnız 5. ve 6. sayfa (döndürülmüş Sayfa 1 + Sayfa 2).
            val ex = PdfPages.extract(d, listOf(4, 5), File(dir, "cikar.pdf"))
            // Indices 4 and 5 are S1 and S2, so their first text lines must read exactly the two
            // headings after trimming.
            eq(texts(ex).map { it.lineSequence().first().trim() }, listOf("Sayfa 1", "Sayfa 2"), "çıkarma")

            // Böl: 8 sayfa / 3 → 3+3+2.
            val parts = PdfPages.split(d, File(dir, "bol"), "parca", 3)
            // Eight pages cut every three give parts of 3, 3 and 2; the last part takes the
            // remainder.
            eq(parts.map { PdfOps.pageCount(it) }, listOf(3, 3, 2), "bölme")
            DocSelfTest.pdfToPng(out, File(dir, "duzen-p1.png"))
            "8 sayfa, ${parts.size} parça"
        }

        // ── yorumlar (PDF açıklamaları) ───────────────────────────────
        check("pdf araçları: yorumlar gerçek PDF açıklaması (10 tür), mevcut yorum korunur ve listelenir, Türkçe görünüm") {
            // The fixture's first page carries one pre-existing Text annotation, which import must
            // expose with subtype, contents, author and zero-based page index.
            val src = File(dir, "yorum-kaynak.pdf").also { makePdf(it, 2, note = true) }
            val d = PdfImport.open(src, "Yorumlar")
            // Mevcut PDF açıklaması içe aktarılıyor (yazar, tür, konum, içerik).
            val ex0 = PdfAnnots.existing(d)
            check(ex0.any { it.subtype == "Text" && it.contents == "Mevcut not: ğüşıöç"
                && it.author == "Gülçin" && it.page == 0 }) { "mevcut yorum listelenmedi: ${ex0.map { it.subtype + ":" + it.contents }}" }

            // Metin seçimi: "ışık" üzerine vurgu (QuadPoints'e dönüşür).
            val hits = PdfFind.search(d, "ışık")
            // The search folds case, so lower-case "ışık" matches the fixture's upper-case IŞIK on
            // page 0; the match's rectangles then become the highlight's area.
            check(hits.isNotEmpty() && hits[0].page == 0) { "metin seçimi için eşleşme yok" }
            val p = d.pages[0]
            p.elements.add(PdfAnnotMake.markup(AnnotKind.HIGHLIGHT, hits[0].rects,
                contents = "Önemli: ölçüm"))
            // Altı çiz / üstü çiz aynı seçimle.
            PdfFind.search(d, "paragraf").first().let { p.elements.add(PdfAnnotMake.markup(AnnotKind.UNDERLINE, it.rects)) }
            PdfFind.search(d, "test").first().let { p.elements.add(PdfAnnotMake.markup(AnnotKind.STRIKE, it.rects)) }
            p.elements.add(PdfAnnotMake.note(150f, 60f, "Şu cümleyi gözden geçirin — Işıl"))
            // Kalem (serbest çizim)
            p.elements.add(PdfAnnotMake.ink(listOf(floatArrayOf(30f,120f, 40f,130f, 55f,118f, 70f,132f))))
            // Şekiller: kutu, daire
            p.elements.add(PdfAnnotMake.shape(AnnotKind.RECT, 30f, 140f, 50f, 20f, fill = 0x332F6FED))
            p.elements.add(PdfAnnotMake.shape(AnnotKind.ELLIPSE, 90f, 140f, 40f, 20f))
            // Çizgi ve ok
            p.elements.add(PdfAnnotMake.line(AnnotKind.LINE, 30f, 170f, 90f, 170f))
            p.elements.add(PdfAnnotMake.line(AnnotKind.ARROW, 100f, 180f, 140f, 165f))
            // Metin kutusu + belirtme çizgisi
            p.elements.add(PdfAnnotMake.textbox(30f, 190f, 70f, 14f, "Metin kutusu: ğüşıöç İ"))
            p.elements.add(PdfAnnotMake.textbox(110f, 200f, 60f, 14f, "Belirtme çizgisi",
                floatArrayOf(150f, 230f)))
            // Damga: yerleşik + özel metinli
            p.elements.add(DocAnnot.stamp(StampKind.APPROVED, "tr").apply { x = 130f; y = 240f })
            // The custom stamp goes on the second page, so export is checked beyond page 0; its
            // text is later expected upper-cased with a dotted İ.
            d.pages[1].elements.add(DocAnnot.stamp(StampKind.CUSTOM, "tr", "İnceleme gerekli").apply { x = 30f; y = 40f })

            // JSON gidiş-dönüşü: yorumlar aynen geri yüklenmeli.
            val back = DocProject.fromJson(JSONObject(d.toJson().toString()))
            // Serialising, parsing and serialising again must give the same string, so this also
            // relies on `toJson` writing keys in a stable order. The export below uses the
            // reloaded copy, so anything lost in the round trip shows up there.
            eq(back.toJson().toString(), d.toJson().toString(), "json")

            val out = File(dir, "yorumlu.pdf")
            PdfTools.export(back, out)
            // Declared `lateinit` because it is filled inside the `use` block but read for the
            // summary after the document is closed.
            lateinit var subs: List<String>
            Loader.loadPDF(out).use { pdf ->
                val annots = pdf.getPage(0).annotations
                subs = annots.map { it.subtype }
                // Her açıklama türü sayfada olmalı.
                for (s in listOf("Highlight", "Underline", "StrikeOut", "Text", "Popup",
                    "Ink", "Square", "Circle", "Line", "FreeText", "Stamp"))
                    // Popup must appear as an annotation of its own, and the eleven subtypes cover
                    // every kind added above.
                    check(s in subs) { "$s yok: $subs" }
                // Mevcut PDF açıklaması korundu (kaydetme mevcut yorumları silmez).
                check(annots.count { it.subtype == "Text" } == 2) { "mevcut not korunmadı" }
                check(annots.any { it.contents == "Mevcut not: ğüşıöç" }) { "mevcut not içeriği" }
                // Vurgu QuadPoints (konumlandırılmış kutu).
                check(annots.any { it.subtype == "Highlight" && it.contents == "Önemli: ölçüm"
                    && (it as PDAnnotationTextMarkup).quadPoints.size == 8 }) { "vurgu QuadPoints" }
                // Görünüm akışları mevcut.
                check(annots.filter { it.subtype != "Popup" }
                    .all { it.normalAppearanceStream != null }) { "görünüm akışı eksik" }
                check(annots.any { it.subtype == "FreeText" && it.contents == "Metin kutusu: ğüşıöç İ" }) { "metin kutusu" }
                // The text box made with an anchor point must come out as FreeText carrying
                // callout line coordinates.
                check(annots.any { it.subtype == "FreeText"
                    && (it as PDAnnotationFreeText).callout != null }) { "belirtme çizgisi" }
                val st = annots.first { it.subtype == "Stamp" } as PDAnnotationRubberStamp
                // The built-in approved kind must be written under the standard stamp name
                // Approved, whatever language its drawn label uses.
                eq(st.name, "Approved", "damga adı")
                check(pdf.getPage(1).annotations.any { it.subtype == "Stamp" }) { "2. sayfa damga" }

                // Düzleştirme: görünüm akışları kalır, açıklamalar gider.
                PdfAnnots.flatten(pdf, true)
                // Flattening with `true` must leave page 0 with no annotations, while their
                // drawings move into the page content, as the text check on the saved copy
                // confirms.
                check(pdf.getPage(0).annotations.isEmpty()) { "düzleştirme sonrası açıklama kaldı" }
                val ft = File(dir, "yorumlu-duz.pdf")
                pdf.save(ft)
                val t = PdfText.text(ft)
                // Stamp and text-box words must now be extractable as page text: the Turkish label
                // ONAYLANDI for the approved stamp, and the custom stamp text upper-cased with
                // dotted İ.
                check(t.contains("Metin kutusu: ğüşıöç İ") && t.contains("ONAYLANDI")
                    && t.contains("İNCELEME GEREKLİ")) { "düzleşmiş metin: $t" }
                DocSelfTest.pdfToPng(ft, File(dir, "yorumlu-duz.png"))
            }
            DocSelfTest.pdfToPng(out, File(dir, "yorumlu.png"))
            // Ekran göstericisi PDF yorumlarını çizmeli.
            val lp = DocLayout.layout(back, true)[0]
            DocRaster.render(back, lp, 1.5f).encodeToData(EncodedImageFormat.PNG)
                ?.bytes?.let { File(dir, "yorumlu-ekran.png").writeBytes(it) }
            "${subs.size} açıklama"
        }

        // ── döndürülmüş sayfada metin seçimi ───────────────────────────
        check("pdf araçları: döndürülmüş sayfada metin seçimi ve vurgu kutusu doğru yerde") {
            // The page has `/Rotate 90` while its heading is drawn in unrotated space at (60,
            // 770), so the match box the model reports must turn with the page.
            val src = File(dir, "donuk.pdf").also { makePdf(it, 1, rotate = 90) }
            val d = PdfImport.open(src)
            val h = PdfFind.search(d, "Sayfa 1").firstOrNull() ?: throw IllegalStateException("eşleşme yok")
            // Döndürülmüş (dikey içerik) sayfada kutu sayfanın sağında dikey bir bant olmalı.
            val r = h.rects.first()
            // Comparing index 3 with index 2 requires a box taller than wide, and index 0 must lie
            // past 60 % of the model's page width.
            check(r[3] > r[2] && r[0] > d.pages[0].wMm * 0.6f) { "kutu: ${r.toList()} sayfa ${d.pages[0].wMm}×${d.pages[0].hMm}" }
            d.pages[0].elements.add(PdfAnnotMake.markup(AnnotKind.HIGHLIGHT, h.rects))
            val out = File(dir, "donuk-vurgu.pdf")
            PdfTools.export(d, out)
            Loader.loadPDF(out).use { pdf ->
                val vurgu = pdf.getPage(0).annotations.first { it.subtype == "Highlight" } as PDAnnotationTextMarkup
                // Mapped back to unrotated points, the 18-point heading at (60, 770) must fall
                // within x 50–160 and y 755–800; taking the min and max of all four corners
                // accepts any corner order.
                val q = vurgu.quadPoints; val xs = listOf(q[0], q[2], q[4], q[6]); val ys = listOf(q[1], q[3], q[5], q[7])
                // mediabox ~ A4 nokta birimi; kutu y∈(755,800), x∈(50,160) aralığında olmalı.
                check(xs.min() > 50 && xs.max() < 160 && ys.min() > 755 && ys.max() < 800) { "QuadPoints: ${q.toList()}" }
            }
            DocSelfTest.pdfToPng(out, File(dir, "donuk-vurgu.png")); "ok"
        }

        // ── Bul / Değiştir (Türkçe katlama) ────────────────────────────
        check("pdf araçları: Türkçe bul (I/ı, İ/i) ve değiştir (özgün metin gerçekten silinir)") {
            eq(PdfTextIndex.fold("İSTANBUL IŞIK"), "istanbul ışık", "katlama")
            check(PdfTextIndex.find("Bugün İSTANBUL'da", "istanbul").size == 1
                && PdfTextIndex.find("IŞIK", "ışık").size == 1
                && PdfTextIndex.find("ISIK", "ışık").isEmpty()) { "Türkçe katlama" }
            val src = File(dir, "bul.pdf").also { makePdf(it, 3) }
            val d = PdfImport.open(src)
            // A text box added on the third page must be searched together with the PDF text.
            d.pages[2].elements.add(DocText(RichText.plain("Ek kutu: istanbul"))
                .at(20f, 200f, 120f, 10f))   // metin kutusunda da bulunmalı
            val hits = PdfFind.search(d, "istanbul")
            // One İSTANBUL on each of the three fixture pages plus the box gives four hits.
            eq(hits.size, 4, "eşleşme (3 PDF + 1 kutu)")
            check(hits.all { it.rects.isNotEmpty() }) { "kutular" }

            val n = PdfFind.replaceAll(d, "istanbul", "ANKARA")
            eq(n, 4, "değiştirilen")
            eq(PdfFind.search(d, "istanbul").size, 0, "değiştirmeden sonra arama")
            val out = File(dir, "degistir.pdf")
            PdfTools.export(d, out)
            // The export must lose every original İSTANBUL and hold ANKARA exactly four times,
            // since split yields one more piece than matches. IŞIK must survive because it was not
            // part of the query.
            val t = PdfText.text(out)
            // Özgün metin gerçekten silinmeli (örtülmemeli): İSTANBUL kalmasın.
            check(!t.contains("İSTANBUL") && t.split("ANKARA").size - 1 == 4 && t.contains("IŞIK")) {
                "değiştirme sonrası metin: $t"
            }
            DocSelfTest.pdfToPng(out, File(dir, "degistir.png"))
            "4 değişti"
        }

        // ── filigran, üst/alt bilgi, Bates, zemin, kırpma, boyut ──────
        check("pdf araçları: filigran, üst / alt bilgi (Sayfa 1 / 3), Bates, zemin, kırpma, sayfa boyutu (dosya + belge)") {
            // Later steps reuse `src` as their starting point and write each result to a new file.
            val src = File(dir, "araclar.pdf").also { makePdf(it, 3) }
            // Belge modeli olmadan doğrudan dosya üzerinde işlemler.
            val f1 = File(dir, "filigran.pdf")
            // The watermark limited to the first two pages, the header, a centred footer with
            // {page}/{pages} placeholders, Bates numbers and a background on the third page are
            // all applied in one pass.
            PdfTools.onFile(src, f1) { pd ->
                PdfTools.watermark(pd, PdfTools.Watermark("GİZLİ — ÇALIŞMA KOPYASI",
                    opacity = 0.20f, pages = setOf(0, 1)))
                PdfTools.headerFooter(pd, PdfTools.HeaderFooter(
                    "Jointo Örnek Şirketi", footerCenter = "Sayfa {page} / {pages}"))
                // The loop below expects ABC000001 to ABC000003, numbering from 1 padded to six
                // digits; its template of five zeros plus the page number only holds below ten
                // pages.
                PdfTools.bates(pd, PdfTools.Bates("ABC", 1, 6))
                // 0xFFFFF8E1 exceeds Int, so Kotlin types it as Long, and `toInt()` keeps the same
                // 32 bits as a negative Int.
                PdfTools.background(pd, 0xFFFFF8E1.toInt(), setOf(2))
            }
            val t = texts(f1)
            // Filigran metni boşluklar atılarak doğrulanır.
            check(compact(t[0]).contains("GİZLİ—ÇALIŞMAKOPYASI") &&
                !compact(t[2]).contains("GİZLİ")) { "filigran sayfaları: ${compact(t[0])}" }
            for (i in 0..2) check(t[i].contains("Sayfa ${i + 1} / 3")
                && t[i].contains("ABC00000${i + 1}") && t[i].contains("Jointo Örnek Şirketi")) {
                "sayfa ${i + 1}: ${t[i]}"
            }
            DocSelfTest.pdfToPng(f1, File(dir, "filigran.png"))
            DocSelfTest.pdfToPng(f1, File(dir, "zemin.png"), 2)

            // Görsel filigranı (logo).
            val logo = File(dir, "logo.png").apply {
                // An ARGB image keeps the area outside the oval transparent.
                val bi = BufferedImage(200, 80, BufferedImage.TYPE_INT_ARGB)
                val g = bi.createGraphics(); g.color = Color(0x6C4DF5)
                g.fillOval(0, 0, 200, 80); g.dispose(); ImageIO.write(bi, "png", this)
            }
            PdfTools.onFile(src, File(dir, "filigran-gorsel.pdf")) { pd ->
                PdfTools.watermark(pd, PdfTools.Watermark(image = logo, opacity = 0.3f))
            }
            Loader.loadPDF(File(dir, "filigran-gorsel.pdf")).use {
                // The fixture pages hold only text, so any XObject name on page 0 shows that the
                // image watermark was placed.
                check(it.getPage(0).resources.xObjectNames.any()) { "görsel filigran yok" }
            }

            // Kırpma
            val f2 = File(dir, "kirp.pdf")
            PdfTools.onFile(src, f2) { pd -> PdfTools.crop(pd, 10f, 20f, 10f, 20f) }
            Loader.loadPDF(f2).use {
                val cb = it.getPage(0).cropBox
                // Expected box: A4 (595.28 × 841.89 pt) less 20 mm of width and 40 mm of height at
                // 72/25.4 points per mm, so 595.28 − 56.69 ≈ 538.59 and 841.89 − 113.39 ≈ 728.50,
                // within one point.
                check(abs(cb.width - 538.5871f) < 1f && abs(cb.height - 728.50415f) < 1f) { "kırpma ${cb.width}×${cb.height}" }
            }
            // Boyut
            val f3 = File(dir, "a5.pdf")
            PdfTools.onFile(src, f3) { pd -> PdfTools.pageSize(pd, 148f, 210f) }   // A5
            Loader.loadPDF(f3).use {
                val mb = it.getPage(0).mediaBox
                // 148 × 210 mm at 72/25.4 points per mm gives about 419.53 × 595.28 pt.
                check(abs(mb.width - 419.52756f) < 1f && abs(mb.height - 595.27563f) < 1f) { "A5 ${mb.width}" }
            }
            // Resizing must keep the page content, checked through the heading text.
            check(texts(f3)[0].contains("Sayfa 1")) { "sayfa boyutu sonrası metin" }
            DocSelfTest.pdfToPng(f3, File(dir, "a5.png"))

            // Aynı işlemler belge modeli üzerinde + yerleşim kayması.
            val d = PdfImport.open(src)
            val t0 = DocText(RichText.plain("Jointo öğesi")).at(30f, 100f, 80f, 10f)
            d.pages[0].elements.add(t0)
            d.pages[0].elements.add(PdfAnnotMake.note(100f, 100f, "Not"))
            // `rebase` runs a file-level operation on the model's PDF. The model's own text
            // element and note must survive it, and every page must then point at the newest
            // source.
            PdfTools.rebase(d) { pd -> PdfTools.watermark(pd, PdfTools.Watermark("TASLAK")) }
            check(d.pages.all { it.pdfSrc == d.sources.size - 1 }
                && d.pages[0].elements.any { it is DocAnnot } && d.pages[0].elements.contains(t0)) { "rebase öğeleri" }
            // Kırpma: 10+20mm sol/üst → öğeler ve sayfa boyutu kaymalı.
            val shift = PdfTools.cropShift(d, 10f, 20f, null)
            // The shift is computed before the crop and passed in so elements move with it: the
            // text at (30, 100) mm lands at (20, 80), and the 210 mm page width becomes 190 mm.
            PdfTools.rebase(d, shift) { pd -> PdfTools.crop(pd, 10f, 20f, 10f, 20f) }
            check(abs(t0.x - 20f) < .01f && abs(t0.y - 80f) < .01f && abs(d.pages[0].wMm - 190f) < .2f) {
                "kırpma kayması ${t0.x},${t0.y} ${d.pages[0].wMm}"
            }
            val out = File(dir, "rebase.pdf"); PdfTools.export(d, out)
            val tt = PdfText.text(out)
            // Both the watermark from the first rebase and the element text must survive export.
            check(compact(tt).contains("TASLAK") && tt.contains("Jointo öğesi")) { "rebase PDF: $tt" }
            "ok"
        }

        // ── sıkıştırma ─────────────────────────────────────────────────
        check("pdf araçları: sıkıştırma görsel ağırlıklı PDF'i küçültür (DPI indirme, önce / sonra)") {
            val src = File(dir, "gorselli.pdf").also { makeImagePdf(it) }
            val r = PdfTools.compressFile(src, File(dir, "gorselli-kucuk.pdf"), 100, 0.7f)
            // The output must be under a third of the input, and at least one image must be
            // reported as downsampled.
            check(r.after < r.before / 3 && r.downsampled >= 1) { "önce ${r.before} sonra ${r.after} (${r.downsampled})" }
            Loader.loadPDF(File(dir, "gorselli-kucuk.pdf")).use {
                eq(it.numberOfPages, 2, "sayfa")
                val res = it.getPage(0).resources
                val img = res.xObjectNames.map { n -> res.getXObject(n) }
                    .filterIsInstance<PDImageXObject>().first()
                // The 2400-pixel image must come back narrower than 1000 pixels.
                check(img.width < 1000) { "görsel küçülmedi: ${img.width}" }
            }
            DocSelfTest.pdfToPng(File(dir, "gorselli-kucuk.pdf"), File(dir, "gorselli-kucuk.png"))
            "${r.before / 1024} KB → ${r.after / 1024} KB (%${r.percent})"
        }

        // ── şifreleme ──────────────────────────────────────────────────
        check("pdf araçları: parola (AES-256, izinler), parolayla açma, parolayı kaldırma, özellikler") {
            val src = File(dir, "gizli.pdf").also { makePdf(it, 1) }
            val enc = File(dir, "sifreli.pdf")
            // These positional permissions are expected back below as print allowed and copy
            // denied.
            PdfSecurity.encryptFile(src, enc, "açık-Şifre1", "sahip-2",
                PdfSecurity.Perms(true, false, false))
            check(PdfSecurity.needsPassword(enc)) { "parola istemiyor" }
            // A wrong password must be rejected and the user password accepted.
            check(!PdfSecurity.check(enc, "yanlış") && PdfSecurity.check(enc, "açık-Şifre1")) { "parola denetimi" }
            val inf = PdfSecurity.info(enc, "açık-Şifre1")
            // The file must report encryption with a 256-bit key, plus the permissions set above.
            check(inf.encrypted && inf.keyLength == 256 && inf.perms?.copy == false && inf.perms?.print == true) {
                "izinler: ${inf.perms?.toJson()} ${inf.keyLength}"
            }
            // Parolayla içerik açılabilmeli.
            val s = Loader.loadPDF(enc, "açık-Şifre1").use { PdfText.text(it) }
            check(s.contains("Sayfa 1")) { "parolayla metin" }
            // Parola kaldırma.
            val dec = PdfSecurity.decryptFile(enc, File(dir, "sifresiz.pdf"), "açık-Şifre1")
            // The decrypted copy must open without a password and report itself unencrypted.
            check(!PdfSecurity.needsPassword(dec) && !PdfSecurity.info(dec).encrypted) { "kaldırma" }
            // Boş kullanıcı parolası + yalnız sahip parolası: açılır ama izinler kısıtlı kalır.
            val own = PdfSecurity.encryptFile(src, File(dir, "izinli.pdf"), "", "sahip",
                PdfSecurity.Perms(copy = false))
            // An empty user password lets the file open with no prompt, yet the owner's copy
            // restriction must still be reported. If a password were required, `ownPerms` stays
            // null and the check fails.
            val ownPerms = if (!PdfSecurity.needsPassword(own)) PdfSecurity.info(own).perms else null
            check(ownPerms?.copy == false) { "izin parolası" }
            // Belge özellikleri
            val pf = File(dir, "ozellik.pdf")
            PdfTools.onFile(src, pf) { pd -> PdfTools.properties(pd, "Başlık: Işıl",
                "Nazlı Çetinöz", "Konu ğüş", "anahtar, sözcük") }
            Loader.loadPDF(pf).use {
                val m = PdfTools.readProperties(it)
                // Only title, author and keywords are read back; the subject is written but not
                // checked.
                check(m["title"] == "Başlık: Işıl" && m["author"] == "Nazlı Çetinöz"
                    && m["keywords"] == "anahtar, sözcük") { "özellikler $m" }
            }
            "AES-" + inf.keyLength
        }

        // ── dijital imza ───────────────────────────────────────────────
        check("pdf araçları: dijital imza (kendi imzalı kimlik, görünür imza, doğrulama, kurcalama algılama, ikinci imza)") {
            val p12 = File(dir, "kimlik.p12")
            // Writes an identity file protected by the given password; `verify` later reports
            // signatures from it as self-signed and not trusted.
            PdfSign.createId(p12, "Işıl Karaçalı", "imzaci@ornek.example", "Örnek A.Ş.", "kimlik-Sifre1".toCharArray())
            val id = PdfSign.load(p12, "kimlik-Sifre1".toCharArray())
            eq(id.name, "Işıl Karaçalı", "kimlik adı")
            // Loading with a wrong password must fail rather than return an identity.
            check(runCatching { PdfSign.load(p12, "yanlis-parola".toCharArray()) }.isFailure) { "yanlış parola kabul edildi" }
            // Türkçe karakterli parola açık bir hata vermeli.
            val e = runCatching { PdfSign.createId(File(dir, "tr.p12"), "X", "", "", "Şifre-123".toCharArray()) }.exceptionOrNull()
            // A password containing Ş must be refused with an IllegalArgumentException instead of
            // producing an identity file.
            check(e is IllegalArgumentException) { "Türkçe parola açık hata vermeli" }

            val src = File(dir, "imzalanacak.pdf").also { makePdf(it, 2) }
            val signed = File(dir, "imzali.pdf")
            // One stroke of five x,y pairs, all between 0 and 1.
            val ink = listOf(floatArrayOf(0f, .6f, .2f, .2f, .4f, .8f, .6f, .3f, 1f, .5f))   // görünür imza çizimi
            PdfSign.sign(src, signed, id, PdfSign.Opts("Onaylıyorum", "Ankara",
                appearance = PdfSign.Appearance(1, 110f, 240f, 80f, 26f, ink)))
            val v = PdfSign.verify(signed)
            eq(v.size, 1, "imza sayısı")
            // The signature must be valid and cover the whole file; being self-signed, it must not
            // be trusted, and it must be visible.
            check(v[0].valid && v[0].coversWhole && v[0].signer == "Işıl Karaçalı"
                && v[0].selfSigned && !v[0].trusted && v[0].visible && v[0].page == 1) { "doğrulama: ${v[0].toJson()}" }
            // İmzacının adı metinde görünmeli ya da imza alanının görünüm akışı olmalı.
            check(PdfText.text(signed).contains("Işıl Karaçalı") ||
                Loader.loadPDF(signed).use { it.signatureFields.first().widgets.first().normalAppearanceStream != null }) { "görünür imza" }
            DocSelfTest.pdfToPng(signed, File(dir, "imzali-p2.png"), 1, 150f)

            // Kurcalama: imzalı bayt aralığındaki bir baytı boz → geçersiz.
            val b = signed.readBytes()
            // Flips the byte 14 positions past the first "stream" keyword. XOR with 0x55 always
            // changes the byte, and `verify` must then still find the signature but mark it
            // invalid.
            val pos = String(b, Charsets.ISO_8859_1).indexOf("stream") + 14
            val bad = b.copyOf(); bad[pos] = (bad[pos].toInt() xor 0x55).toByte()
            val tf = File(dir, "imzali-kurcalanmis.pdf").also { it.writeBytes(bad) }
            val vt = PdfSign.verify(tf)
            check(vt.isNotEmpty() && !vt[0].valid) { "kurcalama algılanmadı: ${vt.map { it.toJson() }}" }

            // İkinci imza: ilk imza korunmalı (yeniden düzene sokulmamalı)
            val signed2 = File(dir, "imzali-2.pdf")
            PdfSign.sign(signed, signed2, id, PdfSign.Opts("İkinci onay"))
            val v2 = PdfSign.verify(signed2)
            // Signing the signed file adds a second signature. The first must stay valid but no
            // longer cover the whole file, while the second covers all of it, which shows the
            // earlier signed bytes were kept.
            check(v2.size == 2 && v2.all { it.valid } && !v2[0].coversWhole && v2[1].coversWhole) {
                "iki imza: ${v2.map { it.toJson() }}"
            }
            "geçerli, ${signed.length() / 1024} KB"
        }

        // ── dönüştür + Word aktar ──────────────────────────────────────
        check("pdf araçları: dönüştür (PDF → PNG / JPEG, görseller → PDF, metin, Word DOCX) ve karşılaştır") {
            // Metinli kaynak (Türkçe) + görselli bir PDF.
            val src = File(dir, "donustur.pdf").also {
                // The extra line is the text the plain-text and DOCX outputs must contain.
                makePdf(it, 2, extra = listOf("Word'e aktarılacak satır: ğüşıöç İ"))
            }
            // 2. sayfaya görsel ekleyip ayrı dosyaya kaydet.
            Loader.loadPDF(src).use { pd ->
                val bi = BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB)
                val g = bi.createGraphics(); g.color = Color(0xE5398F)
                g.fillRect(0, 0, 400, 200); g.dispose()
                // Append mode with compression and a reset graphics state draws the pink rectangle
                // after the existing content of the second page; the result is saved under a new
                // name, so `src` keeps only text.
                PDPageContentStream(pd, pd.getPage(1),
                    PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                    cs.drawImage(
                        LosslessFactory.createFromImage(pd, bi),
                        60f, 300f, 200f, 100f)
                }
                pd.save(File(dir, "donustur2.pdf"))
            }
            val s2 = File(dir, "donustur2.pdf")

            // PDF → görseller
            val pngs = PdfConvert.toImages(s2, File(dir, "gorseller"), "png", 72)
            val jpgs = PdfConvert.toImages(s2, File(dir, "gorseller"), "jpg", 100, setOf(1))
            // At 72 DPI one pixel equals one point, so the 595.28-point A4 width renders 595
            // pixels wide; the JPEG run limited to page index 1 makes one file.
            check(pngs.size == 2 && jpgs.size == 1 && ImageIO.read(pngs[0]).width == 595) {
                "görseller: ${pngs.size} ${ImageIO.read(pngs[0]).width}"
            }
            // Görseller → PDF
            val back = PdfConvert.imagesToPdf(pngs + jpgs, File(dir, "gorsellerden.pdf"), "a4")
            // Two PNGs plus one JPEG give three pages.
            eq(PdfOps.pageCount(back), 3, "görsellerden PDF")

            // Düz metin
            val txt = PdfConvert.toText(s2, File(dir, "metin.txt"))
            // Both the returned text and the written .txt file are checked.
            check(File(dir, "metin.txt").readText().contains("Word'e aktarılacak satır: ğüşıöç İ")
                && txt.contains("Sayfa 2")) { "metin" }
            // PDF → Word; DOCX yapısal bir okuyucuyla doğrulanmalı.
            val dx = PdfConvert.toDocx(s2, File(dir, "word.docx"))
            ZipFile(dx.file).use { z ->
                val xml = z.getInputStream(z.getEntry("word/document.xml")).readBytes().toString(Charsets.UTF_8)
                // The apostrophe may be written escaped as &apos; in the XML, so either form is
                // accepted.
                check(xml.contains("Word&apos;e") || xml.contains("Word'e aktarılacak satır: ğüşıöç İ"))
                    { "DOCX metni yok" }
                // Either a bold run or a size property counts as carried formatting.
                check(xml.contains("<w:b/>") || xml.contains("w:sz")) { "biçim" }
                // The second page's image must be packaged as image1.png and referenced by rImg1,
                // and a page break must separate the two PDF pages.
                check(z.getEntry("word/media/image1.png") != null && xml.contains("r:embed=\"rImg1\"")
                    && xml.contains("w:br w:type=\"page\"")) { "DOCX görsel / sayfa sonu" }
                // The package needs its content-types part and the document relationships part.
                check(z.getEntry("[Content_Types].xml") != null && z.getEntry("word/_rels/document.xml.rels") != null)
                    { "paket" }
                // Belge XML'i iyi biçimli olmalı.
                DocumentBuilderFactory.newInstance()
                    .apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                    .newDocumentBuilder()
                    .parse(ByteArrayInputStream(xml.toByteArray()))
            }

            // Karşılaştırma: küçük bir metin farkı.
            val a = File(dir, "eski.pdf").also { makePdf(it, 2, extra = listOf("Teslim tarihi on beş gündür.")) }
            val b = File(dir, "yeni.pdf").also {
                makePdf(it, 2, extra = listOf("Teslim tarihi otuz gündür.", "Yeni madde eklendi."))
            }
            val c = PdfCompare.compare(a, b)
            // Old and new differ in one line: "on beş" must show as a deletion on the left, "otuz"
            // as an insertion on the right, and the added line as an insertion.
            check(!c.identical && c.left.any { it.kind == PdfCompare.Kind.DEL && "on beş" in it.text }
                && c.right.any { it.kind == PdfCompare.Kind.INS && "otuz" in it.text }
                && c.right.any { "Yeni madde eklendi." in it.text && it.kind == PdfCompare.Kind.INS }) {
                "fark: ${c.left.filter { it.kind != PdfCompare.Kind.SAME }.map { it.text }} / " +
                    c.right.filter { it.kind != PdfCompare.Kind.SAME }.map { it.text }
            }
            // A file compared with itself must be reported identical.
            check(PdfCompare.compare(a, a).identical) { "aynı dosya" }
            "${dx.paragraphs} paragraf, ${dx.images} görsel; −${c.deleted} +${c.inserted}"
        }

        // ── MCP araçları (documents profili) ──────────────────────────
        check("pdf araçları: MCP documents profili (30 araç: çağrı + sonuç doğrulaması, yıkıcı ipuçları)") {
            val s = McpSession("pdf-tools-test")
            // Finds a tool by name, requires the documents profile, runs it in the shared session
            // and fails on an error result; a tool with no structured output yields an empty
            // object.
            fun call(n: String, a: JSONObject): JSONObject {
                val t = McpServer.tools.first { it.name == n }
                check(t.profile == "documents") { "$n profili ${t.profile}" }
                val r = t.run(s, a)
                check(!r.isError) { n + ": " + r.content }
                return r.structured ?: JSONObject()
            }
            // Copies the base arguments through a string round trip, so adding keys never changes
            // `doc` itself.
            fun withArgs(doc: JSONObject, vararg kv: Pair<String, Any?>) =
                JSONObject(doc.toString()).apply { kv.forEach { put(it.first, it.second) } }
            // Araçların yıkıcı / salt okunur ipuçları doğru olmalı.
            val ann = McpServer.tools.filter { it.name in McpPdf.TOOLS }
                .associate { it.name to McpServer.annotations(it) }
            // The map must have one entry per TOOLS name, so a name with no registered tool fails
            // here.
            eq(ann.size, McpPdf.TOOLS.size, "araç sayısı")
            for (n in listOf("pdf_delete_pages", "pdf_replace_text", "pdf_compress",
                "pdf_encrypt", "pdf_sign", "pdf_flatten", "pdf_crop"))
                check(ann[n]!!.optBoolean("destructiveHint")) { "$n yıkıcı değil" }
            for (n in listOf("pdf_find", "pdf_list_annotations", "pdf_verify_signatures", "pdf_compare"))
                // `optBoolean` returns false for a missing key, so each listed tool must set its
                // hint explicitly; the pdf_annotate check below defaults to true, so it needs an
                // explicit false.
                check(ann[n]!!.optBoolean("readOnlyHint")) { "$n salt okunur değil" }
            // Yorum ekleme yıkıcı değil (yalnız yeni açıklama ekler).
            check(!ann["pdf_annotate"]!!.optBoolean("destructiveHint", true)) { "pdf_annotate yıkıcı" }

            val out = AppDirs.output.apply { mkdirs() }
            val src = File(out, "mcp-pdf-src.pdf").also { makePdf(it, 3) }
            // open_pdf is run directly, not through `call`, so its profile and error result are
            // not checked, and `structured!!` fails if it returns none.
            val opened = McpServer.tools.first { it.name == "open_pdf" }
                .run(s, JSONObject().put("path", src.absolutePath)).structured!!
            val id = opened.getString("id")
            // Later calls name the opened document by the id it returned.
            val doc = JSONObject().put("document", id)

            // Yerleşim
            eq(call("pdf_organize_pages", withArgs(doc, "action" to "duplicate", "pages" to "1"))
                .getInt("pages"), 4, "çoğalt")
            // Page count trace: three pages become four after duplicating page 1, and rotate and
            // move keep four. A blank makes five, inserting the source adds three for eight, the
            // identity reorder keeps eight, and deleting 6-8 leaves five.
            call("pdf_organize_pages", withArgs(doc, "action" to "rotate", "pages" to "2", "deg" to 90))
            call("pdf_organize_pages", withArgs(doc, "action" to "move", "pages" to "4", "to" to 1))
            call("pdf_organize_pages", withArgs(doc, "action" to "insert_blank", "at" to 2))
            call("pdf_organize_pages", withArgs(doc, "action" to "insert_file", "file" to src.absolutePath))
            call("pdf_organize_pages", withArgs(doc, "action" to "reorder",
                "order" to JSONArray(listOf(1, 2, 3, 4, 5, 6, 7, 8))))
            eq(call("pdf_delete_pages", withArgs(doc, "pages" to "6-8")).getInt("pages"), 5, "sil")
            val ex = call("pdf_extract_pages", withArgs(doc, "pages" to "1,3",
                "out" to File(out, "mcp-ex.pdf").absolutePath))
            // Extracting pages 1 and 3 yields a two-page file.
            eq(ex.getInt("pages"), 2, "çıkar")
            // Five pages split every two give 2, 2 and 1, so three files.
            eq(call("pdf_split", withArgs(doc, "every" to 2, "out_dir" to File(out, "mcp-bol").absolutePath))
                .getJSONArray("files").length(), 3, "böl")
            // Dosya üzerinde böl: kaynak DocStore'da açık olmadan path kullan.
            eq(call("pdf_split", JSONObject().put("path", src.absolutePath)
                .put("ranges", "1,2-3").put("out_dir", File(out, "mcp-bol2").absolutePath))
                .getJSONArray("files").length(), 2, "dosya böl")

            // Düzenle
            val fh = call("pdf_find", withArgs(doc, "query" to "ışık"))
            // With four text pages and the blank, at least four IŞIK matches are expected.
            check(fh.getInt("count") >= 4) { "bul: $fh" }
            val a1 = call("pdf_annotate", withArgs(doc, "kind" to "highlight", "page" to 1,
                "match" to "istanbul", "contents" to "MCP vurgusu"))
            // Matching "istanbul" on page 1 highlights one occurrence, so one id is returned.
            eq(a1.getJSONArray("ids").length(), 1, "eşleşmeye vurgu")
            call("pdf_annotate", withArgs(doc, "kind" to "note", "page" to 1, "x" to 150, "y" to 40,
                "contents" to "MCP notu"))
            call("pdf_annotate", withArgs(doc, "kind" to "stamp", "page" to 1, "stamp" to "paid"))
            call("pdf_annotate", withArgs(doc, "kind" to "arrow", "page" to 1,
                "x1" to 20, "y1" to 90, "x2" to 60, "y2" to 100))
            // Açıklama: kutu + belirtme çizgisi (id döner, liste/sil'de kullanılır)
            val cid = call("pdf_annotate", withArgs(doc, "kind" to "callout", "page" to 1,
                "x" to 30, "y" to 110, "w" to 60, "h" to 14, "text" to "Açıklama",
                "anchor" to JSONArray(listOf(100, 140)))).getJSONArray("ids").getString(0)
            val la = call("pdf_list_annotations", doc)
            // The five annotations made here, highlight, note, stamp, arrow and callout, appear
            // under `jointo`; deleting the callout by its id leaves four.
            eq(la.getJSONArray("jointo").length(), 5, "yorum listesi")
            call("pdf_delete_annotation", withArgs(doc, "id" to cid))
            eq(call("pdf_list_annotations", doc).getJSONArray("jointo").length(), 4, "yorum sil")
            // Değiştir: özgün metni gerçekten siler; çıktıda da gitmeli.
            eq(call("pdf_replace_text", withArgs(doc, "query" to "paragraf", "with" to "bölüm"))
                .getInt("replaced"), 4, "değiştir")

            // Sayfa işlemleri
            call("pdf_watermark", withArgs(doc, "text" to "TASLAK"))
            call("pdf_header_footer", withArgs(doc, "footer_center" to "Sayfa {page} / {pages}"))
            val bates = call("pdf_bates", withArgs(doc, "prefix" to "JNT"))
            // Bates numbering starts at 1, padded to six digits after the prefix.
            check(bates.getString("result").startsWith("JNT000001")) { "bates" }
            call("pdf_background", withArgs(doc, "color" to "#FFF8E1", "pages" to "2"))
            call("pdf_crop", withArgs(doc, "left" to 5, "right" to 5))
            call("pdf_page_size", withArgs(doc, "size" to "a4"))
            call("pdf_set_properties", withArgs(doc, "title" to "MCP başlığı", "author" to "Yapay zekâ"))
            val pr = call("pdf_get_properties", doc)
            // The author written above must read back unchanged.
            eq(pr.getString("author"), "Yapay zekâ", "özellik")

            // DOĞRULAMA: tüm işlemler sonrası dışa aktarılan PDF'i bağımsız okuyucuyla aç.
            val full = File(out, "mcp-full.pdf")
            call("export_pdf", withArgs(doc, "path" to full.absolutePath))
            val ft = PdfText.text(full)
            // The footer must read Sayfa 1 / 5 because five pages remain.
            check(compact(ft).contains("TASLAK") && ft.contains("Sayfa 1 / 5")
                && ft.contains("JNT000001") && ft.contains("bölüm")) { "MCP belge PDF: $ft" }
            Loader.loadPDF(full).use { pdf ->
                val subs = pdf.getPage(0).annotations.map { it.subtype }
                // The arrow is checked through its Line subtype.
                check(listOf("Highlight", "Text", "Stamp", "Line").all { it in subs }) { "MCP yorumları" }
                eq(pdf.documentInformation.title, "MCP başlığı", "başlık")
            }

            // Dosya üzerinde filigran ve sıkıştırma
            val out1 = call("pdf_watermark", JSONObject()
                .put("path", src.absolutePath).put("out", File(out, "mcp-wm.pdf").absolutePath)
                .put("text", "GİZLİ").put("pages", "1"))
            // File mode takes `path` and `out` instead of an open document and returns the written
            // path.
            check(compact(PdfText.text(File(out1.getString("path")))).contains("GİZLİ")) { "dosya filigranı" }

            val img = File(out, "mcp-img.pdf").also { makeImagePdf(it) }
            val cp = call("pdf_compress", JSONObject().put("path", img.absolutePath)
                .put("out", File(out, "mcp-small.pdf").absolutePath).put("dpi", 90))
            // At 90 DPI the image-heavy fixture must shrink below a third of its size.
            check(cp.getLong("bytes_after") < cp.getLong("bytes_before") / 3) { "MCP sıkıştırma $cp" }

            // Şifreleme
            val enc = call("pdf_encrypt", withArgs(doc, "user_password" to "Gizli-1", "copy" to false,
                "out" to File(out, "mcp-enc.pdf").absolutePath))
            // The tool must report that a password is now needed and a 256-bit key.
            check(enc.getBoolean("needs_password") && enc.getInt("key_bits") == 256) { "şifrele $enc" }
            val si = call("pdf_security_info", JSONObject()
                .put("path", File(out, "mcp-enc.pdf").absolutePath).put("password", "Gizli-1"))
            check(!si.getJSONObject("permissions").getBoolean("copy")) { "izin $si" }
            // Removing the password must give an unencrypted copy.
            check(!call("pdf_decrypt", JSONObject()
                .put("path", File(out, "mcp-enc.pdf").absolutePath).put("password", "Gizli-1")
                .put("out", File(out, "mcp-dec.pdf").absolutePath)).getBoolean("encrypted")) { "kaldır" }

            // At least four annotations must be flattened, the four left after the callout was
            // deleted.
            check(call("pdf_flatten", withArgs(doc, "out" to File(out, "mcp-flat.pdf").absolutePath))
                .getInt("flattened") >= 4) { "düzleştir" }
            // After flattening, only Link annotations may remain on any page.
            Loader.loadPDF(File(out, "mcp-flat.pdf")).use { pdf ->
                // Düzleştirmeden sonra yalnız bağlantı açıklamaları kalabilir.
                check(pdf.pages.all { p -> p.annotations.none { it.subtype != "Link" } }) { "düzleşmedi" }
            }

            // Dönüştür: belge → PNG; görseller → PDF; metin.
            eq(call("pdf_to_images", withArgs(doc, "out_dir" to File(out, "mcp-png").absolutePath,
                "pages" to "1-2", "dpi" to 50)).getJSONArray("files").length(), 2, "görseller")
            // Sorted so the page order does not depend on the directory listing; the PDF must get
            // one page per PNG.
            val pngs = File(out, "mcp-png").listFiles()!!.filter { it.extension == "png" }.sorted()
            eq(call("pdf_images_to_pdf", JSONObject()
                .put("images", JSONArray(pngs.map { it.absolutePath }))
                .put("out", File(out, "mcp-imgs.pdf").absolutePath)).getInt("pages"), pngs.size, "görsellerden")
            val text = call("pdf_to_text", withArgs(doc)).getString("text")
            // The replaced word must appear in the extracted text.
            check(text.contains("bölüm")) { "metin" }

            // Word ve Karşılaştırma
            val ddx = call("pdf_to_docx", JSONObject().put("path", src.absolutePath)
                .put("out", File(out, "mcp.docx").absolutePath))
            // The three-page source must give at least three paragraphs.
            check(ddx.getInt("paragraphs") >= 3) { "docx" }
            val cmp = call("pdf_compare", JSONObject().put("a", src.absolutePath)
                .put("b", full.absolutePath))
            // The full export adds watermark, footer and Bates text, so comparing it with the
            // plain source must report inserted words.
            check(!cmp.getBoolean("identical") && cmp.getInt("inserted_words") > 0) { "karşılaştır" }

            // İmza ve DOĞRULAMA
            val p12 = File(out, "mcp-kimlik.p12")
            call("pdf_create_digital_id", JSONObject().put("out", p12.absolutePath)
                .put("name", "Nazlı Çetinöz").put("id_password", "p12-Sifre1"))
            val sg = call("pdf_sign", withArgs(doc, "id_file" to p12.absolutePath,
                "id_password" to "p12-Sifre1", "out" to File(out, "mcp-signed.pdf").absolutePath,
                "reason" to "Onay"))
            // The signing result must already report the new signature as valid.
            check(sg.getJSONArray("signatures").getJSONObject(0).getBoolean("valid")) { "imza $sg" }
            val vs = call("pdf_verify_signatures", JSONObject()
                .put("path", File(out, "mcp-signed.pdf").absolutePath))
            // Independent verification must find exactly one signature, carrying the identity's
            // name.
            check(vs.getInt("count") == 1 && vs.getJSONArray("signatures").getJSONObject(0)
                .getString("signer") == "Nazlı Çetinöz") { "doğrula $vs" }

            // Removes the opened document from the store and deletes every `mcp-` output;
            // `listFiles` gives null if the directory cannot be read, hence the `?.`.
            DocStore.delete(id)
            out.listFiles { f -> f.name.startsWith("mcp-") }?.forEach { it.deleteRecursively() }
            "${McpPdf.TOOLS.size} araç"
        }
    }
}
