/*
 * Applies standalone edits to PDFBox documents: stamping watermarks, headers and footers, Bates
 * labels and background fills onto selected pages, cropping, resizing pages, downsampling embedded
 * images, and reading or writing document info. Every stamping tool runs through eachPage, which
 * opens one content stream per selected page, turns it to the page's displayed orientation and
 * gives a shared PdfSink plus the upright width and height to a callback, with y measured from the
 * top. save writes through a temporary file, and onFile and compressFile load, drop encryption,
 * run an operation and save. prepare and attach together make up rebase: the project is exported
 * bare, the PDF is edited, and then the project's pages are bound to the result and their elements
 * refitted. ImageUse walks page content to measure how large each image is drawn, which compress
 * then uses.
 */
package com.dorviren.jointo

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSFloat
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.util.Matrix

/**
 * PDFBox üzerine "birleştirme dışı" PDF işlemleri.
 */
object PdfTools {

    /** Sayfa seçimini belli bir toplam sayıya çözer; null/boş ise `null` döner → "tümü". */
    fun pageSet(spec: String?, count: Int): Set<Int>? {
        // A null or blank spec means every page and is passed on as null; otherwise the parsed
        // ranges are merged into one set, which eachPage checks against zero-based page positions.
        val s = spec?.takeIf { it.isNotBlank() } ?: return null
        return PdfOps.parseRanges(s, count).flatten().toSet()
    }

    /**
     * Seçili her sayfada, sayfanın görüntülenen yönüne çevrilmiş bir çizim bağlamı açar;
     * [block] bu yöndeki sayfa genişliğini ve yüksekliğini (pt) alır.
     */
    private inline fun eachPage(
        pd: PDDocument,
        pages: Set<Int>?,
        prepend: Boolean = false,
        block: (PdfSink, PDPage, Int, Float, Float) -> Unit,
    ) {
        // One sink serves every page; begin rebinds it to each page's stream and matrix before the
        // block runs.
        val sink = PdfSink(pd, false)
        pd.pages.forEachIndexed { i, page ->
            if (pages != null && i !in pages) return@forEachIndexed
            val m = PdfExport.displayMatrix(page)
            val cb = page.cropBox
            // Normalizes the rotation into 0..359, so -90 becomes 270 before the quarter-turn
            // test.
            val rot = ((page.rotation % 360) + 360) % 360
            // Quarter-turned pages swap their sides: a 595×842 crop box at rotation 90 gives w=842
            // and h=595, the size the block sees.
            val (w, h) = if (rot == 90 || rot == 270) Pair(cb.height, cb.width) else Pair(cb.width, cb.height)
            // Prepend mode puts the stamp under existing content. Reset-context is only on when
            // appending, which wraps the old content in its own save/restore so its leftover state
            // cannot move the stamp; a prepended stream runs first and has nothing to reset.
            PDPageContentStream(pd, page,
                if (prepend) PDPageContentStream.AppendMode.PREPEND else PDPageContentStream.AppendMode.APPEND,
                true, !prepend).use { cs ->
                cs.saveGraphicsState()
                // The stamp is tagged as an artifact, and the save/restore pair around it keeps
                // the display transform from reaching content that is drawn later.
                cs.beginMarkedContent(COSName.ARTIFACT)
                // After this, block coordinates are in the upright view that the width and height
                // describe.
                cs.transform(m)
                sink.begin(cs, page, m)
                // The argument-less push and the pop after the block bracket everything the block
                // draws in one level of the sink.
                sink.push()
                block(sink, page, i, w, h)
                sink.pop()
                cs.endMarkedContent()
                cs.restoreGraphicsState()
            }
        }
    }

    // ════════ Filigran ════════

    class Watermark(
        val text: String = "",
        /** Metin yerine görsel filigran. */
        val image: File? = null,
        val opacity: Float = 0.25f,
        val rotation: Float = 45f,
        val size: Float = 64f,
        val color: Int = 0xFFD32F2F.toInt(),
        val pages: Set<Int>? = null,
        /** true: içeriğin altına — false: üstüne. */
        val behind: Boolean = false,
        /** Görselin genişliği sayfanın oranı. */
        val scale: Float = 0.5f,
    )

    /**
     * Returns the number of pages stamped. The image is resolved once, before the loop, and a
     * failed read throws, so no page is changed.
     */
    fun watermark(pd: PDDocument, w: Watermark): Int {
        val img = w.image?.let { DocImages.resolve(it.absolutePath, null) ?: error("görsel okunamadı") }
        var n = 0
        /**
         * behind selects prepend mode, so the mark lands under the page content.
         */
        eachPage(pd, w.pages, w.behind) { s, _, _, pw, ph ->
            s.push(w.opacity.coerceIn(0.02f, 1f), -w.rotation, pw / 2, ph / 2)
            if (img != null) {
                // Image width is a fraction of page width clamped to 0.05..1.5, and height follows
                // the image's aspect, with max(1, …) guarding a zero width. For example pw=595 and
                // scale 0.5 give iw=297.5, and an 800×400 image gives ih=148.75, centred on the
                // page.
                val iw = pw * w.scale.coerceIn(0.05f, 1.5f)
                val ih = iw * img.h / max(1, img.w)
                s.image(img, pw / 2 - iw / 2, ph / 2 - ih / 2, iw, ih, floatArrayOf(0f, 0f, 1f, 1f))
            } else {
                val key = "jakarta:800"
                // Each line is sanitized for the font key before it is measured and drawn, so the
                // measured width matches the drawn text.
                val lines = w.text.split('\n').map { DocFonts.sanitize(key, it) }
                val lh = w.size * 1.15f
                // Centres the block of lines vertically: the first baseline sits (lines−1)/2 line
                // heights above the centre, plus 0.35×size. For size 64 and 3 lines, lh=73.6 and
                // the first y is ph/2 − 73.6 + 22.4.
                var y = ph / 2 - lh * (lines.size - 1) / 2 + w.size * 0.35f
                for (l in lines) {
                    // Each line is centred on its own measured width.
                    s.text(pw / 2 - DocFonts.width(key, w.size, l) / 2, y, l, key, w.size,
                        w.color or 0xFF000000.toInt())
                    y += lh
                }
            }
            s.pop()
            n++
        }
        return n
    }

    // ════════ Üstbilgi / altbilgi ════════

    class HeaderFooter(
        val headerLeft: String = "", val headerCenter: String = "", val headerRight: String = "",
        val footerLeft: String = "", val footerCenter: String = "", val footerRight: String = "",
        val size: Float = 9f,
        val color: Int = 0xFF333333.toInt(),
        val marginMm: Float = 10f,
        /** Numaralandırma bu değerden başlar. */
        val start: Int = 1,
        val pages: Set<Int>? = null,
        /** `{title}` yer tutucusu. */
        val title: String = "",
        /** Toplam sayfa; null ise belgenin sayfa sayısından hesaplanır. */
        val total: Int? = null,
    )

    /** Yer tutucular: `{page}` `{pages}` (toplam) `{date}` `{title}`. */
    fun expand(s: String, page: Int, pages: Int, title: String): String =
        s.replace("{{", "{").replace("}}", "}")
            .replace("{page}", page.toString())
            .replace("{pages}", pages.toString())
            .replace("{date}", DocDates.display(DocDates.today(), I18n.lang.code))
            .replace("{title}", title)

    /**
     * Returns the number of pages stamped.
     */
    fun headerFooter(pd: PDDocument, hf: HeaderFooter): Int {
        /**
         * Without an explicit total, {pages} is the last printed number: 10 pages starting at 5
         * give 14.
         */
        val total = hf.total ?: (pd.numberOfPages + hf.start - 1)
        var n = 0
        val key = "jakarta:500"
        /**
         * i is the absolute page index, so numbers follow document position even when some pages
         * are left out; with start 1, index 3 prints 4.
         */
        eachPage(pd, hf.pages, false) { s, _, i, pw, ph ->
            val mg = hf.marginMm * 2.8346457f
            // Draws one band: the left text starts at the margin, the centre text is centred on
            // its width, and the right text ends at the right margin.
            fun band(l: String, c: String, r: String, base: Float) {
                // Placeholders are expanded before sanitizing, so the substituted title, date and
                // numbers are sanitized too.
                val li = DocFonts.sanitize(key, expand(l, i + hf.start, total, hf.title))
                val ci = DocFonts.sanitize(key, expand(c, i + hf.start, total, hf.title))
                val ri = DocFonts.sanitize(key, expand(r, i + hf.start, total, hf.title))
                s.text(mg, base, li, key, hf.size, hf.color)
                s.text(pw / 2 - DocFonts.width(key, hf.size, ci) / 2, base, ci, key, hf.size, hf.color)
                s.text(pw - mg - DocFonts.width(key, hf.size, ri), base, ri, key, hf.size, hf.color)
            }
            // Header baseline is 0.75 margin plus 0.7 size from the top, and the footer baseline
            // is 0.75 margin from the bottom. A 10 mm margin (28.35 pt) and size 9 give 27.56 pt
            // and ph − 21.26 pt.
            band(hf.headerLeft, hf.headerCenter, hf.headerRight, mg * 0.75f + hf.size * 0.7f)
            band(hf.footerLeft, hf.footerCenter, hf.footerRight, ph - mg * 0.75f)
            n++
        }
        return n
    }

    // ════════ Bates damgası / sayfa numarası ════════

    class Bates(
        val prefix: String = "",
        val start: Int = 1,
        val digits: Int = 6,
        val suffix: String = "",
        /** top-left|top-center|top-right|bottom-left|bottom-center|bottom-right */
        val position: String = "bottom-right",
        val size: Float = 9f,
        val marginMm: Float = 8f,
        val pages: Set<Int>? = null,
    )

    /**
     * Digits are clamped to 1..12. padStart only pads, so a longer number stays whole: prefix
     * "ABC", 6 digits and n=42 give ABC000042.
     */
    fun batesLabel(b: Bates, n: Int): String =
        b.prefix + n.toString().padStart(b.digits.coerceIn(1, 12), '0') + b.suffix

    /** @return ilk ve son damganın metni */
    fun bates(pd: PDDocument, b: Bates): Pair<String, String> {
        // The counter rises only on stamped pages, so labels are consecutive across the selection.
        var k = b.start
        var first = ""
        var last = ""
        val key = "jakarta:700"
        eachPage(pd, b.pages, false) { s, _, _, pw, ph ->
            val t = DocFonts.sanitize(key, batesLabel(b, k)); k++
            if (first.isEmpty()) first = t
            last = t
            val tw = DocFonts.width(key, b.size, t)
            val mg = b.marginMm * 2.8346457f
            // Any position that does not end in left or center is right-aligned, unknown strings
            // included.
            val x = when {
                b.position.endsWith("left") -> mg
                b.position.endsWith("center") -> pw / 2 - tw / 2
                else -> pw - mg - tw
            }
            // Only positions starting with "top" go to the top, where the baseline sits margin
            // plus size below the edge; everything else goes to the bottom.
            val y = if (b.position.startsWith("top")) mg + b.size else ph - mg
            // Metnin arkasına beyaz bir kutu
            s.rect(x - 2f, y - b.size, tw + 4f, b.size * 1.35f, -1, null, 0f)
            s.text(x, y, t, key, b.size, 0xFF000000.toInt())
        }
        return Pair(first, last)
    }

    /** Arkaya düz bir renk. */
    fun background(pd: PDDocument, color: Int, pages: Set<Int>? = null): Int {
        var n = 0
        // Prepend mode draws the fill under the page content, and the alpha is forced opaque.
        eachPage(pd, pages, true) { s, _, _, pw, ph ->
            s.rect(0f, 0f, pw, ph, color or 0xFF000000.toInt(), null, 0f)
            n++
        }
        return n
    }

    // ════════ Kırpma ════════

    /**
     * Kırpma kutusunu mm cinsinden kenar paylarıyla daraltır; paylar sayfanın görüntülenen
     * (döndürülmüş) yönüne göredir.
     */
    fun crop(pd: PDDocument, l: Float, t: Float, r: Float, b: Float, pages: Set<Int>? = null): Int {
        var n = 0
        pd.pages.forEachIndexed { i, page ->
            if (pages != null && i !in pages) return@forEachIndexed
            val cb = page.cropBox
            val rot = ((page.rotation % 360) + 360) % 360
            val (w, h) = if (rot == 90 || rot == 270) Pair(cb.height, cb.width) else Pair(cb.width, cb.height)
            val L = l * 2.8346457f
            val T = t * 2.8346457f
            // Rejects margins that leave 10 pt or less in either direction. On a 595 pt wide page,
            // 100 mm left plus 110 mm right is 595.3 pt and throws. Pages before the failing one
            // are already cropped.
            if (!(L + r * 2.8346457f < w - 10f && T + b * 2.8346457f < h - 10f))
                throw IllegalArgumentException("kırpma sayfadan büyük")
            val matrix = PdfExport.displayMatrix(page)
            // Holds the kept area's left and top offsets, then its width and height, in display
            // points. userRect maps this through the display matrix, and its result is read as two
            // corners.
            val fs = floatArrayOf(L, T, w - L - r * 2.8346457f, h - T - b * 2.8346457f)
            val u = PdfExport.userRect(matrix, fs)
            // Only the crop box changes; content and media box stay as they were.
            page.cropBox = PDRectangle(u[0], u[1], u[2] - u[0], u[3] - u[1])
            n++
        }
        return n
    }

    // ════════ Sayfa boyutu ════════

    /**
     * Sayfaları verilen ebada oturtur; oranı korur ve ortalar.
     * İçerik ölçekli bir form olarak yerleşir — metin seçilebilir kalır.
     * Ek açıklamaların kutuları da aynı dönüşümle taşınır.
     */
    fun pageSize(pd: PDDocument, wMm: Float, hMm: Float, pages: Set<Int>? = null): Int {
        var n = 0
        // Copies the page list first, so the loop runs over a fixed list while each page
        // dictionary is rewritten.
        for ((i, page) in pd.pages.toList().withIndex()) {
            if (pages != null && i !in pages) continue
            val cb = page.cropBox
            val rot = ((page.rotation % 360) + 360) % 360
            val (w0, h0) = if (rot == 90 || rot == 270) Pair(cb.height, cb.width) else Pair(cb.width, cb.height)
            var nw = wMm * 2.8346457f; var nh = hMm * 2.8346457f
            // Hedef ebadın yönünü sayfanın yönüne uydur
            if ((w0 > h0) != (nw > nh) && abs(nw - nh) > 1f) { val x = nw; nw = nh; nh = x }
            // Fit scale, so the whole page fits. Letter 612×792 into A4 595.3×841.9 gives
            // s=0.9727, ox=0 and oy≈35.7.
            val s = min(nw / w0, nh / h0)
            val ox = (nw - w0 * s) / 2; val oy = (nh - h0 * s) / 2
            // Görüntü karesinden yeni sayfaya: y ekseni çevrilir, içerik ölçeklenip ortalanır
            val at = AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, nh.toDouble())
            at.concatenate(AffineTransform(s.toDouble(), 0.0, 0.0, s.toDouble(), ox.toDouble(), oy.toDouble()))
            at.concatenate(PdfExport.displayMatrix(page).createAffineTransform().createInverse())

            val form = PDFormXObject(pd)
            // The page's content is copied into a Flate-compressed form stream, which will be
            // drawn as one scaled unit so the text stays text.
            form.cosObject.createOutputStream(COSName.FLATE_DECODE).use { os -> page.contents.use { it.copyTo(os) } }
            // The form keeps the old resources so its fonts and images still resolve; the page
            // gets fresh empty ones, and drawForm registers the form there.
            form.setResources(page.getResources())
            // The form's bounding box is the old media box, so nothing outside the old media area
            // shows.
            form.setBBox(PDRectangle(page.mediaBox.lowerLeftX, page.mediaBox.lowerLeftY,
                page.mediaBox.width, page.mediaBox.height))
            page.setContents(PDStream(pd))
            page.setResources(PDResources())
            // Rotation is reset because at already bakes in the displayed orientation; keeping it
            // would turn the page twice.
            page.rotation = 0
            page.mediaBox = PDRectangle(nw, nh)
            page.cropBox = PDRectangle(nw, nh)
            // These boxes are in the old coordinate system and would no longer match the new page.
            page.cosObject.removeItem(COSName.TRIM_BOX)
            page.cosObject.removeItem(COSName.BLEED_BOX)
            page.cosObject.removeItem(COSName.ART_BOX)

            // Overwrite mode fills the empty stream set above, and the clip keeps scaled content
            // inside the new page.
            PDPageContentStream(pd, page, PDPageContentStream.AppendMode.OVERWRITE, true).use { cs ->
                cs.saveGraphicsState()
                cs.addRect(0f, 0f, nw, nh); cs.clip()
                cs.transform(Matrix(at))
                cs.drawForm(form)
                cs.restoreGraphicsState()
            }
            // Annotation rectangles are in the old user space. All four corners go through at, and
            // their bounding box becomes the new rectangle, which stays correct when at rotates.
            for (an in page.annotations) {
                val r = an.rectangle ?: continue
                val pts = floatArrayOf(r.lowerLeftX, r.lowerLeftY, r.upperRightX, r.upperRightY,
                    r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY)
                at.transform(pts, 0, pts, 0, 4)
                val xs = listOf(pts[0], pts[2], pts[4], pts[6]); val ys = listOf(pts[1], pts[3], pts[5], pts[7])
                an.rectangle = PDRectangle(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
                val cosArray = an.cosObject.getCOSArray(COSName.QUADPOINTS)
                if (cosArray != null) {
                    // Entries that are not numbers become 0, and the values are transformed as x,y
                    // pairs.
                    val fs2 = FloatArray(cosArray.size()) { (cosArray.getObject(it) as? COSNumber)?.floatValue() ?: 0f }
                    at.transform(fs2, 0, fs2, 0, fs2.size / 2)
                    val array = COSArray()
                    fs2.forEach { array.add(COSFloat(it)) }
                    an.cosObject.setItem(COSName.QUADPOINTS, array)
                }
            }
            n++
        }
        return n
    }

    // ════════ Sıkıştırma ════════

    /**
     * Gömülü görselleri küçültür. Her benzersiz görseli, kapladığı yere göre üst sınıra ([dpi])
     * indiririz, JPEG'e kodlarız — saydam olanı kayıpsız. Bir görsel birçok sayfada paylaşılıyorsa
     * bir kez işlenir. Yeni akım yalnız küçüldüyse ya da örnekleme düştüyse yazılır.
     * Yapı bozulmaz (alan hâlâ aynı görseli gösterir).
     *
     * @return (taranan benzersiz görsel, küçültülen)
     */
    fun compress(pd: PDDocument, dpi: Int = 150, quality: Float = 0.72f): Pair<Int, Int> {
        // 1) Sayfaları tara: her görselin en DÜŞÜK efektif dpi'sini (en büyük kullanımını) tut,
        //    örnekleme o kullanıma göre yapılır.
        val all = IdentityHashMap<COSStream, Pair<PDImageXObject, Float>>()
        // Keyed by stream identity, so an image used on several pages, or under several names, is
        // handled once.
        for (page in pd.pages) {
            // A page that fails to scan is logged and skipped; its images may still be found on
            // other pages.
            try { val u = ImageUse(page); u.processPage(page)
                // Keeps the lowest dpi, which is the largest use. A 3000 px image drawn 10 in wide
                // on one page (300 dpi) and 5 in wide on another (600 dpi) keeps 300.
                for ((k, v) in u.use) { val p = all[k]; if (p == null || v.second < p.second) all[k] = v } }
            catch (e: Throwable) { System.err.println("Jointo: sıkıştırma: sayfa taranamadı: $e") }
            // These entries are removed even when the scan of the page failed.
            page.cosObject.removeItem(COSName.THUMB)          // küçük önizleme resmi
            page.cosObject.removeItem(COSName.PIECE_INFO)     // uygulamaya özel veri
        }
        pd.getDocumentCatalog().cosObject.removeItem(COSName.PIECE_INFO)
        var done = 0
        // 2) Her benzersiz görseli küçült. Yeni akımı mevcut COS akımına kopyalarız; aynı
        //    nesneye başvuran her yer yeni görseli görür.
        for ((stream, v) in all) {
            val img = v.first; val eff = v.second
            // Skips stencil masks, 1-bit images, and images under 48 px on either side.
            if (img.isStencil || img.bitsPerComponent == 1 || img.width < 48 || img.height < 48) continue
            // Effective 300 dpi with a 150 dpi target gives 0.5.
            val scale = dpi / eff
            // Zaten jpg ve üst sınıra yakın/altındaysa yeniden kodlamak fayda etmez → atla
            if (scale >= 0.95f && img.suffix == "jpg") continue
            try {
                val bi = img.image ?: continue                 // null → atla
                // Clamped to 1, so images are never upscaled; non-JPEG images already below the
                // target are still re-encoded at their own size.
                val s = scale.coerceAtMost(1f)
                val nw = maxOf(1, (bi.width * s).roundToInt()); val nh = maxOf(1, (bi.height * s).roundToInt())
                // Images with alpha go to lossless encoding so their transparency is kept; the
                // rest go to JPEG.
                val alpha = bi.colorModel.hasAlpha()
                val type = if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
                val out = BufferedImage(nw, nh, type)
                out.createGraphics().apply {
                    setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                    setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                    // Saydamlığı olmayan görselde zemin beyaz
                    if (!alpha) { color = Color.WHITE; fillRect(0, 0, nw, nh) }
                    drawImage(bi, 0, 0, nw, nh, null); dispose()
                }
                val nx = if (alpha) LosslessFactory.createFromImage(pd, out)
                         else JPEGFactory.createFromImage(pd, out, quality.coerceIn(0.3f, 0.95f))
                val ns = nx.cosObject
                // The new stream is written if it is smaller, or whenever the image was actually
                // downsampled, even if it grew.
                if (ns.length < stream.length || !(s >= 0.95f)) {   // küçüldü ya da örnekleme düştü
                    // The dictionary and raw bytes are replaced inside the existing stream object,
                    // so every reference sees the new image without any page being rewritten.
                    for (k in stream.keySet().toList()) stream.removeItem(k)
                    for ((k, value) in ns.entrySet()) stream.setItem(k, value)
                    ns.createRawInputStream().use { i -> stream.createRawOutputStream().use { o -> i.copyTo(o) } }
                    done++
                }
            } catch (e: Throwable) {
                System.err.println("Jointo: görsel sıkıştırılamadı: $e")
            }
        }
        // Returns the number of unique images found and the number rewritten.
        return Pair(all.size, done)
    }

    class CompressResult(
        /** Özgün dosya baytı. */
        val before: Long,
        /** Sıkıştırılmış dosya baytı. */
        val after: Long,
        /** Taranan benzersiz görsel sayısı. */
        val images: Int,
        /** Küçültülen görsel sayısı. */
        val downsampled: Int,
    ) {
        val saved: Long get() = before - after
        /**
         * Integer percentage: 1000 bytes before and 640 after give 36; a larger output gives a
         * negative value.
         */
        val percent: Int get() = if (before <= 0) 0 else ((before - after) * 100 / before).toInt()
    }

    /**
     * [src]'yi sıkıştırıp [out]'a yazar. [password] varsa açmak için kullanılır; çıktı
     * şifresiz kaydedilir.
     */
    fun compressFile(src: File, out: File, dpi: Int = 150, quality: Float = 0.72f, password: String? = null): CompressResult {
        val before = src.length()
        // A null password opens with an empty one. Security is removed, so the output is saved
        // unencrypted.
        val (n, d) = Loader.loadPDF(src, password ?: "").use { pd ->
            if (pd.isEncrypted) pd.setAllSecurityToBeRemoved(true)
            val r = compress(pd, dpi, quality)
            save(pd, out)
            r
        }
        // The size is read after save has replaced out.
        return CompressResult(before, out.length(), n, d)
    }

    // ════════ Üst veri ════════

    fun properties(pd: PDDocument, title: String?, author: String?, subject: String?, keywords: String?) {
        // Null leaves a field unchanged, while an empty string sets it empty; the modification
        // date is set to now on every call.
        val i = pd.documentInformation
        if (title != null) i.title = title
        if (author != null) i.author = author
        if (subject != null) i.subject = subject
        if (keywords != null) i.keywords = keywords
        i.modificationDate = Calendar.getInstance()
        // Başlık ya da yazar verildiyse katalogdaki XMP üst verisi kaldırılır
        pd.documentCatalog.metadata?.let { if (title != null || author != null) pd.documentCatalog.metadata = null }
    }

    /**
     * Missing fields read as empty strings, and the linked map keeps the order listed.
     */
    fun readProperties(pd: PDDocument): Map<String, String> {
        val i = pd.documentInformation
        return linkedMapOf(
            "title" to (i.title ?: ""),
            "author" to (i.author ?: ""),
            "subject" to (i.subject ?: ""),
            "keywords" to (i.keywords ?: ""),
            "creator" to (i.creator ?: ""),
            "producer" to (i.producer ?: ""),
            "pages" to pd.numberOfPages.toString(),
            "version" to pd.version.toString(),
            "encrypted" to pd.isEncrypted.toString(),
        )
    }

    // ════════ Dosya işlemleri ════════

    /** Önce yanına `.part` dosyası yazar, sonra [out]'un yerine koyar. */
    fun save(pd: PDDocument, out: File) {
        out.parentFile?.mkdirs()
        // The temporary file sits next to out, so the rename stays within one directory.
        val tmp = File(out.parentFile, out.name + ".part")
        pd.save(tmp, CompressParameters.DEFAULT_COMPRESSION)
        // The old file is deleted first so the rename is not blocked by an existing target; if the
        // rename still fails, the file is copied and the temporary file removed.
        if (out.exists()) out.delete()
        if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
    }

    /**
     * If op throws, nothing is saved; otherwise the document is saved to out and op's result is
     * returned.
     */
    fun <T> onFile(src: File, out: File, password: String? = null, op: (PDDocument) -> T): T =
        Loader.loadPDF(src, password ?: "").use { pd ->
            if (pd.isEncrypted) pd.setAllSecurityToBeRemoved(true)
            op(pd).also { save(pd, out) }
        }

    fun export(doc: DocProject, out: File, flattenAnnots: Boolean = false, pages: List<Int>? = null): File {
        PdfExport.export(doc, out, PdfExport.Opts(pages))
        // The flattening pass reloads the exported file and saves over it.
        if (flattenAnnots) Loader.loadPDF(out).use { pd ->
            PdfAnnots.flatten(pd, true); save(pd, out)
        }
        return out
    }

    /**
     * Belgeyi PDF'e döker, [op] ile PDFBox üzerinde işler ve sonucu yeni bir kaynak olarak
     * belgeye bağlar.
     *
     * @param cropShift sayfa indeksi → [dx, dy]; boyutu değişen bu sayfalarda öğeler
     *   ölçeklenmek yerine bu kadar kaydırılır.
     */
    fun rebase(doc: DocProject, cropShift: Map<Int, FloatArray> = emptyMap(), op: (PDDocument) -> Unit): File =
        attach(doc, prepare(doc.copy(), op), cropShift)

    // ── Akışın iki yarısı ──

    /**
     * Belgeyi yerinde PDFBox'a verilecek düz bir biçime soyar: sayfalarda yalnız alan kutuları
     * kalır; üstbilgi, altbilgi, filigran, sayfa numarası ve uyarı kaldırılır. Dökülen PDF'e
     * [op] uygulanır ve sonuç yeni bir dosyaya kaydedilir.
     */
    fun prepare(doc: DocProject, op: (PDDocument) -> Unit): File {
        // bare is the same object as doc, so the project is stripped in place; rebase passes a
        // copy for this reason.
        val bare = doc
        // Only field boxes remain on each page.
        for (p in bare.pages) p.elements.removeAll { it !is DocFieldBox }
        bare.header = null; bare.footer = null; bare.watermark = null
        bare.pageNumbers = PageNumPos.NONE; bare.notice = false
        val dir = DocStore.assetDir(doc.id)
        val tmp = File(dir, "tool-${System.currentTimeMillis()}.tmp.pdf")
        try {
            PdfExport.export(bare, tmp, PdfExport.Opts(title = doc.name))
            val out = File(dir, "src-${System.nanoTime()}.pdf")
            Loader.loadPDF(tmp).use { pd ->
                check(pd.numberOfPages == doc.pages.size) { "sayfa sayısı uyuşmuyor" }
                op(pd); save(pd, out)
            }
            return out
        } finally {
            tmp.delete()
        }
    }

    /**
     * [out]'u belgeye yeni kaynak olarak ekler ve sayfaları ona bağlar; sayfa boyutu
     * değiştiyse öğeler yeni boyuta uyarlanır.
     */
    fun attach(doc: DocProject, out: File, cropShift: Map<Int, FloatArray> = emptyMap()): File {
        // The new source's index equals the list size before the add.
        val n = doc.sources.size
        doc.sources.add(out.absolutePath)
        Loader.loadPDF(out).use { pd ->
            for ((i, p) in doc.pages.withIndex()) {
                // Pages are paired by position, so the PDF needs at least as many pages as the
                // project.
                val pg = pd.getPage(i); val cb = pg.cropBox
                val rot = ((pg.rotation % 360) + 360) % 360
                val (w, h) = if (rot == 90 || rot == 270) Pair(cb.height, cb.width) else Pair(cb.width, cb.height)
                val ow = p.wMm; val oh = p.hMm
                // Each page points at the same index in the new source. Its rotation resets to 0,
                // bg becomes -1, and its size is taken from the PDF page's displayed crop box.
                p.pdfSrc = n; p.pdfIndex = i; p.rotation = 0; p.bg = -1
                p.wMm = w / 2.8346457f; p.hMm = h / 2.8346457f
                // Changes of 0.3 mm or less leave the elements untouched.
                if (abs(ow - p.wMm) > 0.3f || abs(oh - p.hMm) > 0.3f) {
                    // Boyut değişti: kaydırma verildiyse öğeler kaydırılır, yoksa ölçeklenip ortalanır
                    val shift = cropShift[i]
                    if (shift != null) {
                        // Subtracting the shift (for example the crop's left and top margins from
                        // cropShift) keeps elements over the same content instead of scaling them.
                        for (e in p.elements) { e.x -= shift[0]; e.y -= shift[1] }
                    } else {
                        // Scales and centres the elements. 210×297 to 215.9×279.4 gives k=0.9407,
                        // ox≈9.2 and oy=0; sizes of text and annotation fonts scale by the same k.
                        val k = min(p.wMm / ow, p.hMm / oh)
                        val ox = (p.wMm - ow * k) / 2; val oy = (p.hMm - oh * k) / 2
                        for (e in p.elements) {
                            e.x = e.x * k + ox; e.y = e.y * k + oy; e.w *= k; e.h *= k
                            if (e is DocText) e.size *= k
                            if (e is DocAnnot) e.fontSize *= k
                        }
                    }
                }
            }
        }
        return out
    }

    /** Seçili sayfalar için öğe kaydırma tablosu: sayfa indeksi → [l, t]. */
    fun cropShift(doc: DocProject, l: Float, t: Float, pages: Set<Int>?): Map<Int, FloatArray> =
        doc.pages.indices.filter { pages == null || it in pages }.associateWith { floatArrayOf(l, t) }

    // ════════ Küçülme tespiti ════════

    private class ImageUse(page: PDPage) : PDFGraphicsStreamEngine(page) {
        /**
         * Maps each stream to its image and the lowest dpi seen on this page.
         */
        val use = IdentityHashMap<COSStream, Pair<PDImageXObject, Float>>()  // akım → (görsel, en düşük efektif dpi)
        override fun drawImage(img: PDImage) {
            // Only image XObjects are measured; inline images are ignored.
            val x = img as? PDImageXObject ?: return
            val m = graphicsState.currentTransformationMatrix
            // Taking the length of each transformed unit axis gives the drawn width and height in
            // points under any rotation or shear. 3000 px over 720 pt is 10 in, which is 300 dpi.
            val wPt = Math.hypot(m.scaleX.toDouble(), m.shearY.toDouble()).toFloat()
            val hPt = Math.hypot(m.shearX.toDouble(), m.scaleY.toDouble()).toFloat()
            // Uses the denser axis. The 0.001 in floor keeps a degenerate matrix from dividing by
            // zero.
            val dpi = max(x.width / (wPt / 72f).coerceAtLeast(0.001f), x.height / (hPt / 72f).coerceAtLeast(0.001f))
            val prev = use[x.cosObject]?.second ?: Float.MAX_VALUE
            use[x.cosObject] = Pair(x, minOf(prev, dpi))
        }
        /**
         * Path, clip and shading operators do nothing, because only image draws matter;
         * getCurrentPoint always reports the origin.
         */
        override fun appendRectangle(p0: Point2D?, p1: Point2D?, p2: Point2D?, p3: Point2D?) {}
        override fun clip(windingRule: Int) {}
        override fun moveTo(x: Float, y: Float) {}
        override fun lineTo(x: Float, y: Float) {}
        override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {}
        override fun getCurrentPoint(): Point2D = Point2D.Float()
        override fun closePath() {}
        override fun endPath() {}
        override fun strokePath() {}
        override fun fillPath(windingRule: Int) {}
        override fun fillAndStrokePath(windingRule: Int) {}
        override fun shadingFill(shadingName: COSName?) {}
    }
}
