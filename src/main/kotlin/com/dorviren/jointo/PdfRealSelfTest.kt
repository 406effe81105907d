/*
 * Measures how well a folder of real PDFs survives an edit-and-save round trip, with one check per
 * file. For each file, the first two pages are imported and every editable block is passed through
 * PdfBlocks.replace. The document is then exported, and a second export is made from the same
 * document with all "pdf-text" elements removed. Plain text from the original and from both
 * exports is compared through normalized fourteen-character block keys, and page renders are
 * compared pixel by pixel. Everything ends up in one summary string, which is returned to the
 * check callback and appended to ozet.txt.
 */
package com.dorviren.jointo

import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

/** Geniş PDF derlemesiyle (JOINTO_PDF_REAL = klasör) her dosya için:
 *  düzenlenebilir blok sayısı · ikiz karakter · kaybolan karakter · silinen
 *  metin kalıntısı · yazı tipi eşleşme oranı · 72pt önizleme farkı. */
object PdfRealSelfTest {

    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Without the variable set, the whole test is skipped silently.
        val dirPath = System.getenv("JOINTO_PDF_REAL") ?: return
        val dir = File(dirPath)
        // The folder is wiped first because ozet.txt is only ever appended to, so lines from
        // earlier runs would otherwise pile up.
        val out = File(outDir, "pdfreal").also { it.deleteRecursively(); it.mkdirs() }
        // The extension match ignores case; a missing or unreadable folder gives null, which
        // orEmpty turns into no checks at all.
        val files = dir.listFiles { f -> f.extension.equals("pdf", true) }
            .orEmpty().sortedBy { it.name }
        files.forEach { f -> check("gerçek PDF: ${f.name}") { measure(f, out) } }
    }

    /** Bir sayfanın ham metni. */
    private fun pageText(f: File, page: Int): String = Loader.loadPDF(f).use { d ->
        PDFTextStripper().apply { startPage = page + 1; endPage = page + 1 }
            .getText(d)
    }

    /**
     * Removing all whitespace and case lets text compare equal even when extraction breaks lines
     * or spaces differently.
     */
    private fun norm(s: String): String = s.filterNot { it.isWhitespace() }.lowercase()

    /** [needle]'ın [hay] içinde kaç kez geçtiğini sayar (çakışanlar dahil). */
    private fun count(hay: String, needle: String): Int {
        // An empty needle would match at every index, so it counts as zero.
        if (needle.isEmpty()) return 0
        var n = 0
        var i = hay.indexOf(needle)
        // Searching again from i + 1 counts overlapping hits, so "aa" in "aaaa" gives 3.
        while (i >= 0) { n++; i = hay.indexOf(needle, i + 1) }
        return n
    }

    private fun measure(f: File, out: File): String {
        val d = PdfImport.open(f, f.nameWithoutExtension)
        // A one-page file tests one page and a file with no pages tests none.
        val pages = minOf(d.pages.size, 2)       // ilk iki sayfa
        val before = (0 until pages).map { norm(pageText(f, it)) }

        // Her düzenlenebilir bloğu değiştir → kaydet → düz metni karşılaştır.
        var blocks = 0; var locked = 0
        var dups = 0; var lost = 0
        val dupSamples = mutableListOf<String>()
        val lostSamples = mutableListOf<String>()
        var embeddedUse = 0; var substUse = 0
        val substNames = mutableSetOf<String?>()
        for (p in 0 until pages) {
            for (b in PdfBlocks.blocks(d, p)) {
                blocks++
                if (!b.editable) { locked++; continue }
                val fam = PdfBlocks.family(b.first)
                // Families with a pdf_ or gf_ prefix count as matched fonts; any other family
                // counts as a substitute, and its font name is kept for the summary.
                if (fam.startsWith("pdf_") || fam.startsWith("gf_")) embeddedUse++
                else { substUse++; substNames += b.first.font }
                PdfBlocks.replace(d, p, b, null)
            }
        }
        val o = File(out, "${f.nameWithoutExtension}-duzenli.pdf")
        val res = PdfExport.export(d, o, PdfExport.Opts((0 until pages).toList()))

        // Silme-yalnız kaydı: aynı belgedeki düzenli çıktıdan AYRI bir dosya.
        val eraseOnly = File(out, "${f.nameWithoutExtension}-yalniz-silme.pdf")
        // The element lists are copied before removal so each page can be restored after the
        // erase-only export.
        val kept = (0 until pages).map { d.pages[it].elements.toList() }
        for (p in 0 until pages) d.pages[p].elements.removeAll { it.role == "pdf-text" }
        val res2 = PdfExport.export(d, eraseOnly, PdfExport.Opts((0 until pages).toList()))
        for (p in 0 until pages) { d.pages[p].elements.clear(); d.pages[p].elements.addAll(kept[p]) }

        // Silme-yalnız kaydında ÖZGÜN bloğun baş harflerinden hiçbiri geriye
        // çizilmemiş olmalı (gerçek metin kalıntısı).
        var leftover = 0
        val leftSamples = mutableListOf<String>()
        for (p in 0 until pages) {
            val txt = norm(pageText(eraseOnly, p))
            // Blocks are read again from the original file, so keys come from the untouched text
            // rather than the edited document.
            for (b in PdfBlocks.blocks(f, p).filter { it.editable }) {
                val key = norm(b.text).take(14)
                // Keys under six characters are skipped; any longer key still found in the
                // erase-only text counts as leftover.
                if (key.length >= 6 && txt.contains(key)) {
                    leftover++
                    if (leftSamples.size < 5) leftSamples += "«${b.text.take(28)}» ${b.first.font}"
                }
            }
        }
        // Düzenli kayıtta her özgün bloğun baş metni, özgün sayfadakiyle aynı
        // sıklıkta geçmeli (fazlası ikiz, eksiği kayıp sayılır).
        var diffPct = 0.0
        for (p in 0 until pages) {
            val after = norm(pageText(o, p))
            for (b in PdfBlocks.blocks(f, p)) {
                val key = norm(b.text).take(14)
                if (key.length < 6) continue
                // A key seen once on the original page and twice after saving counts as a
                // duplicate; once, then zero, counts as lost.
                val n0 = count(before[p], key); val n1 = count(after, key)
                if (n1 > n0) { dups++; if (dupSamples.size < 4) dupSamples += "«${b.text.take(30)}» $n0→$n1" }
                if (n1 < n0) { lost++; if (lostSamples.size < 4) lostSamples += "«${b.text.take(30)}» $n0→$n1" }
            }

            // Görüntü farkı — sayfayı 72pt eninde karşılaştır (yalnız gözlem).
            val a = Loader.loadPDF(f).use { PDFRenderer(it).renderImage(p, 1f) }
            val c = Loader.loadPDF(o).use { PDFRenderer(it).renderImage(p, 1f) }
            var diff = 0
            // If page sizes differ, only the overlapping area is compared.
            val w = minOf(a.width, c.width); val h = minOf(a.height, c.height)
            for (y in 0 until h) for (x in 0 until w) {
                val pa = a.getRGB(x, y); val pb = c.getRGB(x, y)
                // Each pixel's difference is the largest gap among red, green and blue, with alpha
                // ignored; red 200 against 120 gives 80, which is above 60 and counts.
                val d0 = maxOf(kotlin.math.abs(((pa shr 16) and 255) - ((pb shr 16) and 255)),
                    kotlin.math.abs(((pa shr 8) and 255) - ((pb shr 8) and 255)),
                    kotlin.math.abs((pa and 255) - (pb and 255)))
                if (d0 > 60) diff++
            }
            // The reported figure is the worst page, not an average.
            diffPct = maxOf(diffPct, diff * 100.0 / (w * h))
            ImageIO.write(a, "png", File(out, "${f.nameWithoutExtension}-p${p + 1}-ozgun.png"))
            ImageIO.write(c, "png", File(out, "${f.nameWithoutExtension}-p${p + 1}-duzenli.png"))
        }

        // Belge yapısı: ilk sayfanın yazı tipleri ve form nesneleri.
        val diag = Loader.loadPDF(f).use { doc ->
            val pg = doc.getPage(0); val r = pg.resources
            // Fonts that fail to load are dropped, the subset tag before '+' is stripped, and
            // names are cut to 18 characters.
            val fonts = r.fontNames.mapNotNull { runCatching { r.getFont(it) }.getOrNull() }
                .map { "${it.javaClass.simpleName.removePrefix("PD")}:${(it.name ?: "?").substringAfter('+').take(18)}" }
            val forms = r.xObjectNames.count { runCatching { r.getXObject(it) is PDFormXObject }.getOrNull() == true }
            "metin ${before.firstOrNull()?.length ?: 0} kr, form $forms, yazı tipleri ${fonts.take(5)}"
        }

        // The deleted-glyph field pairs the glyph counts from the edited export and from the
        // erase-only export.
        val summary = "[$diag] $blocks blok ($locked düzenlenemez); " +
            "ikizlenen $dups ${dupSamples.joinToString()}; kaybolan $lost ${lostSamples.joinToString()}; " +
            "silinen glif ${res.redactedGlyphs}/${res2.redactedGlyphs}; " +
            "silinemeyen blok $leftover ${leftSamples.joinToString()}; " +
            "yazı tipi: eş $embeddedUse / yerine geçen $substUse ${substNames.take(4)}; " +
            "görüntü farkı %${"%.1f".format(diffPct)}"
        File(out, "ozet.txt").appendText("${f.name}: $summary\n")
        return summary
    }
}
