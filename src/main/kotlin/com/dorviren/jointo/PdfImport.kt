package com.dorviren.jointo

import java.awt.image.BufferedImage
import java.io.File
import java.util.LinkedHashMap
import java.util.logging.Level
import java.util.logging.Logger
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Surface

/**
 * PDF'ler belgeye kaynak dosyanın bir kopyası olarak içe aktarılır:
 * her PDF sayfası kendi boyutunda bir sayfa olur, form alanları kilitli
 * kutulara dönüşür, zemin PDFBox ile raster'lanır ve döndürülür.
 */
object PdfImport {
    // PDFBox günlüğünü yalnız SEVERE düzeyine indir
    private val pdfLog: Logger = Logger.getLogger("org.apache.pdfbox").also { it.level = Level.SEVERE }

    init {
        DocBackground.provider = { doc, page, scale -> background(doc, page, scale) }
    }

    /** Render için açık tutulan PDF belgeleri (en fazla 4; taşan en eski belge kapatılır). */
    private val docs = object : LinkedHashMap<String, PDDocument>(4, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, PDDocument>?): Boolean {
            // Access order makes the eldest entry the least recently used; it is closed before
            // being dropped.
            if (size > 4) { runCatching { e?.value?.close() }; return true }
            return false
        }
    }
    // Raster zeminin bellek önbelleği — aynı sayfa her yeniden çizimde
    // tekrar işlenmesin (sınırlı: en fazla 24 görsel)
    private val imgs = object : LinkedHashMap<String, Image>(16, 0.75f, true) {
        // Evicted images are only dropped, not closed.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Image>?): Boolean = size > 24
    }

    /**
     * Calling this from elsewhere forces object initialisation, which registers the background
     * provider.
     */
    fun ensure() {}

    /** Yeni belge olarak içe aktar */
    fun open(f: File, name: String = f.nameWithoutExtension): DocProject =
        DocProject(name = name).apply { kind = "pdf"; lang = I18n.lang.code; margins = DocMargins(12f, 12f, 12f, 12f) }
            .also { add(it, f) }

    /** Mevcut belgeye N yeni sayfa olarak at (0 tabanlı yerleştir). Döner eklenen sayı */
    fun add(doc: DocProject, f: File, at: Int = doc.pages.size): Int {
        ensure()
        val dir = DocStore.assetDir(doc.id)
        val n = doc.sources.size
        // The index plus a timestamp keeps copies of the same file from colliding.
        val dst = File(dir, "src-$n-${System.currentTimeMillis()}.pdf")
        f.copyTo(dst, overwrite = true)
        // n was read before this append, so pdfSrc = n points at this copy.
        doc.sources += dst.absolutePath
        var added = 0
        Loader.loadPDF(dst).use { pd ->
            // Form alanlarını bir kez oku
            val fields = runCatching { PdfForms.read(pd) }.getOrElse { emptyList() }
            for (i in 0 until pd.numberOfPages) {
                val pg = pd.getPage(i)
                val box = pg.cropBox
                // Normalises negative angles, e.g. -90 becomes 270.
                val rot = ((pg.rotation % 360) + 360) % 360
                // Döndürülmüş PDF'te etkin boyut takas edilir
                val (w, h) = if (rot == 90 || rot == 270) box.height to box.width
                             else box.width to box.height
                // Points to millimetres (72 / 25.4 = 2.8346457), e.g. A4 width 595.28 pt becomes
                // 210 mm.
                val page = DocPage(w / 2.8346457f, h / 2.8346457f).apply {
                    pdfSrc = n; pdfIndex = i
                }
                // O sayfadaki her form alanı → kilitli (üste bindirilmiş) kutu
                fields.filter { it.page == i }.forEach { f ->
                    page.elements += DocFieldBox().apply {
                        name = f.name
                        this.x = f.rect[0]; this.y = f.rect[1]
                        this.w = f.rect[2]; this.h = f.rect[3]
                        locked = true; pinned = true
                    }
                    // Values already in the document are kept when the same field is imported
                    // again.
                    if (f.name !in doc.formValues) doc.formValues[f.name] = f.value
                }
                // Clamping keeps an out-of-range insert position valid; pages keep their PDF
                // order.
                doc.pages.add((at + added).coerceIn(0, doc.pages.size), page)
                added++
            }
        }
        return added
    }

    /** Belge için PDF form alanları (belgenin kaynak dosyalarından) */
    fun fields(doc: DocProject): List<PdfField> =
        doc.sources.flatMap { s ->
            runCatching { Loader.loadPDF(File(s)).use { PdfForms.read(it) } }.getOrElse { emptyList() }
        }

    /** Sayfanın PDF zemini; sayfanın düzeltmeleri varsa uygulanarak raster'lanır.
     *  pxPerPt: çizim sırasında hedef px/pt. */
    fun background(doc: DocProject, page: DocPage, pxPerPt: Float): Image? {
        val src = doc.sources.getOrNull(page.pdfSrc) ?: return null
        // Yarım kademelere yukarı yuvarla, 0.5–4 aralığına sınırla
        val c = (Math.ceil(pxPerPt * 2.0) / 2.0).toFloat().coerceIn(0.5f, 4f)
        val edits = PdfPageEdits.key(page)
        // Scale, rotation and edits are all in the key so any change renders anew; invalidate()
        // relies on the "$src#" prefix.
        val key = "$src#${page.pdfIndex}@$c/${page.rotation}" + edits
        synchronized(imgs) { imgs[key]?.let { return it } }
        val img = if (edits.isNotEmpty()) {
            // Düzeltmeli sayfa: dosyayı ayrıca aç, düzeltmeleri uygula ve render et
            // (önbellekteki belgeye dokunulmaz)
            runCatching {
                // Edits go to a separately loaded copy so the cached document stays unmodified.
                Loader.loadPDF(File(src)).use { pd ->
                    val p = pd.getPage(page.pdfIndex)
                    // The edits are in the turned page's coordinates, so they go in with the
                    // export's rotation (source plus layout); the source's own is put back to render.
                    val orig = p.rotation
                    p.rotation = (((orig + page.rotation) % 360) + 360) % 360
                    PdfPageEdits.apply(pd, p, page)
                    p.rotation = orig
                    val r = PDFRenderer(pd)
                    r.setAnnotationsFilter { a -> a !is PDAnnotationWidget }
                    toSkia(r.renderImage(page.pdfIndex, c, ImageType.RGB), page.rotation)
                }
            }.onFailure { System.err.println("Jointo: düzenlenmiş PDF sayfası işlenemedi: $it") }.getOrNull()
        } else {
            // Cached documents are shared, so loading and rendering both happen under this lock.
            synchronized(docs) {
                runCatching {
                    val pd = docs.getOrPut(src) { Loader.loadPDF(File(src)) }
                    val r = PDFRenderer(pd)
                    // Form-alanı widget'larını zeminde dışla: alanlar üstte ayrı kutu olarak çizilir
                    r.setAnnotationsFilter { a -> a !is PDAnnotationWidget }
                    toSkia(r.renderImage(page.pdfIndex, c, ImageType.RGB), page.rotation)
                }.onFailure { System.err.println("Jointo: PDF sayfası işlenemedi: $it") }.getOrNull()
            }
        } ?: return null
        synchronized(imgs) { imgs[key] = img }
        return img
    }

    /** Bir kaynak dosya düzenlendiğinde onun önbellek/belge girdilerini düşür */
    fun invalidate(src: String) {
        synchronized(docs) { docs.remove(src)?.let { runCatching { it.close() } } }
        synchronized(imgs) { imgs.keys.filter { it.startsWith("$src#") }.forEach { imgs.remove(it) } }
    }

    private fun toSkia(bi: BufferedImage, rot: Int): Image {
        val w = bi.width; val h = bi.height
        // ARGB pikselleri toplu oku ve Skia N32 (BGRA) bayt sırasına çevir
        val pix = bi.getRGB(0, 0, w, h, null, 0, w)
        val bytes = ByteArray(w * h * 4)
        var k = 0
        // getRGB gives ARGB ints; bytes are written as B, G, R, then alpha forced to 0xFF to match
        // the OPAQUE N32 layout.
        for (c in pix) { bytes[k++] = (c and 0xFF).toByte(); bytes[k++] = ((c shr 8) and 0xFF).toByte(); bytes[k++] = ((c shr 16) and 0xFF).toByte(); bytes[k++] = 0xFF.toByte() }
        val img = Image.makeRaster(ImageInfo.makeN32(w, h, ColorAlphaType.OPAQUE), bytes, w * 4)
        val r = ((rot % 360) + 360) % 360
        if (r == 0) return img
        val (ow, oh) = if (r == 90 || r == 270) h to w else w to h
        val surf = Surface.makeRasterN32Premul(ow, oh)
        val c = surf.canvas
        // Rotates about the centre; for 90° a 100×200 raster lands on a 200×100 surface.
        c.translate(ow / 2f, oh / 2f); c.rotate(r.toFloat()); c.translate(-w / 2f, -h / 2f)
        c.drawImage(img, 0f, 0f)
        return surf.makeImageSnapshot()
    }
}
