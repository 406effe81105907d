package com.dorviren.jointo

import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Sunum çıktıları — saf (UI'sız): dosya üretir, sonucu döndürür.
 *   - pdf       : gizli slaytlar hariç, 1 slayt = 1 sayfa
 *   - pdfNotes  : konuşmacı notları — her sayfada slayt + not metni
 *   - pngs      : her slayt için final-state PNG
 *   - mp4       : efektler/animasyonlarla video
 */
object SlideExport {

    /**
     * frames and seconds stay 0 except for the mp4 result.
     */
    class Result(val files: List<File>, val pages: Int, val frames: Int = 0,
                 val seconds: Double = 0.0)

    /** Çıktıya giren slayt indeksleri (gizli haricinde). */
    fun slides(doc: DocProject, hidden: Boolean = false): List<Int> =
        if (hidden) doc.pages.indices.toList() else SlideDoc.visible(doc)

    /** Yalnızca gösterilen slaytları içeren PDF — [hidden]=true tüm slaytları alır;
     *  [notes]=true konuşmacı notları PDF'ini üretir. */
    fun pdf(doc: DocProject, out: File, notes: Boolean = false,
            hidden: Boolean = false): Result {
        FontCatalogNet.awaitDoc(doc)
        /**
         * Fonts are awaited before this branch, so the notes PDF also renders with loaded fonts.
         */
        if (notes) return pdfNotes(doc, out, hidden)
        val keep = slides(doc, hidden).toSet()
        val lps = DocLayout.layout(doc)
        /**
         * Only the first layout part (cont == 0) of each kept source page is selected, so every
         * slide gives exactly one PDF page even when its content is split across layout parts.
         */
        val sel = lps.indices.filter { lps[it].cont == 0 && lps[it].src in keep }
        val r = PdfExport.export(doc, out, PdfExport.Opts(sel, title = doc.name.takeUnless { it.isBlank() }))
        return Result(listOf(r.file), r.pages)
    }

    /**
     * Konuşmacı notları PDF'i — sayfa başına: üstte slayt, altında
     * başlık+not metni. Her slayt yeni sayfa.
     */
    fun pdfNotes(doc: DocProject, out: File, hidden: Boolean = false): Result {
        val nd = notesDoc(doc, hidden)
        val r = PdfExport.export(nd, out, PdfExport.Opts(title = doc.name.takeUnless { it.isBlank() }))
        return Result(listOf(r.file), r.pages)
    }

    /** Konuşmacı-notu "dokümanı": sayfa başına slayt (ölçeklenmiş öğeler, PDF
     *  slaytında render edilmiş görsel) + altına başlık+not metni. */
    fun notesDoc(doc: DocProject, hidden: Boolean = false): DocProject {
        val nd = DocProject(name = doc.name).apply {
            lang = doc.lang; margins = DocMargins(14f, 15f, 16f, 15f); author = doc.author
            data = JSONCopy.of(doc.data)
        }
        val pages = slides(doc, hidden)
        val lang = doc.lang
        val tmp = File(AppDirs.cache, "slide-notes").apply { mkdirs() }
        for ((n, pi) in pages.withIndex()) {
            val s = doc.pages[pi]
            val p = DocPage(210f, 297f)
            val fw = 180f                                            // içerik genişliği
            // Example: a slide 360 mm wide gives k = 180 / 360 = 0.5, and a height of 202.5 mm
            // then gives fh = 101.25 mm.
            val k = fw / s.wMm                                       // en'e göre ölçek
            val fh = s.hMm * k                                       // oranı koru
            val ox = 15f; val oy = 24f                               // slayt hücresi
            p.elements.add(DocText(RichText.parse("**${dl(lang, "Slayt")} ${n + 1}**" +
                (s.slide?.section?.let { " · $it" } ?: ""))).also {
                it.size = 10f; it.color = 0xFF6E6B85.toInt(); it.grow = false; it.pinned = true
                it.at(ox, 14f, fw, 7f)
            })
            // slayt çerçevesi (slaytla aynı boyut)
            p.elements.add(DocShape(DocShapeKind.RECT).also {
                it.fill = s.bg; it.stroke = 0xFFD9D6E4.toInt(); it.strokeW = 0.6f; it.pinned = true
                it.at(ox, oy, fw, fh)
            })
            if (s.isPdf) {
                // PDF slaytı: o sayfanın ilk parçasını (cont=0) bul, render.
                val lp = DocLayout.layout(doc).firstOrNull { it.src == pi && it.cont == 0 }
                if (lp != null) {
                    // The scale is chosen so the raster is 1600 px wide whatever the page width
                    // (lp.w × 1600 / lp.w).
                    val img = DocRaster.render(doc, lp, 1600f / lp.w)
                    // Named by document id and page index, so each page has its own cache file and
                    // a later export of the same page overwrites it.
                    val f = File(tmp, "${doc.id}-$pi.png")
                    f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                    p.elements.add(DocImage().also {
                        it.src = f.absolutePath; it.fit = "stretch"; it.pinned = true
                        it.at(ox, oy, fw, fh)
                    })
                }
            } else {
                // Native öğeler: ölçeklenmiş kopya, sabitlenmiş (pinned).
                for (e in s.elements)
                    p.elements.add(SlideScale.copyScaled(e, k, ox, oy).also { it.pinned = true })
            }
            // A null or blank note gets a placeholder text instead of an empty section.
            val not = (s.slide?.notes ?: "").ifBlank { dl(lang, "(Not yok)") }
            p.elements.add(DocText(RichText.parse(
                "**${dl(lang, "Konuşmacı notları")}**\n$not")).also {
                it.size = 11f; it.grow = true
                it.at(ox, oy + fh + 8f, fw, 20f)                     // not alanı (grow ile büyür)
            })
            nd.pages.add(p)
        }
        nd.footer = DocBand(doc.name, "", "{{page}} / {{pages}}", 8f)
        return nd
    }

    /** Her görünür slayt için final-state PNG. */
    fun pngs(doc: DocProject, dir: File, base: String = "slayt", width: Int = 1920,
             hidden: Boolean = false): Result {
        FontCatalogNet.awaitDoc(doc)
        dir.mkdirs()
        val deck = SlideDeck(doc)
        // n counts exported slides only, so file numbers stay contiguous when hidden slides are
        // skipped; %02d pads to two digits, and from 100 on names get three.
        val files = slides(doc, hidden).mapIndexed { n, pi ->
            val img = SlideRender.image(deck,
                SlideState.done(pi, deck.steps(pi).clicks), width)
            val f = File(dir, "%s-%02d.png".format(base, n + 1))
            f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            f
        }
        return Result(files, files.size)
    }

    /**
     * MP4 — efektler + animasyonlar. Zamanlama otomatik kurulur
     * ([secPerSlide] saniye/slayt). Saniyede [fps] kare.
     */
    fun mp4(doc: DocProject, out: File, width: Int = 1920, fps: Int = 30,
            secPerSlide: Float = 5f, progress: (Float) -> Unit = {}): Result {
        FontCatalogNet.awaitDoc(doc)
        val deck = SlideDeck(doc)
        val (log, dur) = PresentLog.auto(doc, deck, secPerSlide)
        val frames = SlideVideo.write(doc, deck, out, width, fps, dur,
            { PresentLog.frameAt(deck, log, it) }, emptyList(), progress)
        // The page count is the number of distinct pages in the log, not the deck size.
        return Result(listOf(out), log.map { it.page }.distinct().size, frames, dur)
    }
}
