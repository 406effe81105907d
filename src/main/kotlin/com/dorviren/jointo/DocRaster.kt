package com.dorviren.jointo

import java.io.File
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Grafik çıktı: PNG/JPEG. */
object DocRaster {

    /** Sayfayı verilen ölçekte görsele basar (white = false ile şeffaf zemin). */
    fun render(doc: DocProject, lp: LPage, pxPerPt: Float, white: Boolean = true): Image {
        // Clamped to 1..12000 px per side. An A4 width of 595 pt at 150 dpi gives about 1239 px.
        val w = (lp.w * pxPerPt).toInt().coerceIn(1, 12000)
        val h = (lp.h * pxPerPt).toInt().coerceIn(1, 12000)
        val surf = Surface.makeRasterN32Premul(w, h)
        val c = surf.canvas
        // With white = false the canvas is not cleared, which gives the transparent background.
        if (white) c.clear(0xFFFFFFFF.toInt())
        draw(doc, lp, c, pxPerPt)
        return surf.makeImageSnapshot().also { surf.close() }
    }

    /** Tek sayfayı (PDF arka planı dahil) kanvasa çizer. */
    fun draw(doc: DocProject, lp: LPage, c: Canvas, pxPerPt: Float) {
        if (lp.pdf) {
            // Only PDF pages get a background. A missing provider or a null image leaves just the
            // elements.
            val bg = DocBackground.provider?.invoke(doc, lp.page, pxPerPt)
            if (bg != null)
                // The whole image is stretched to the page size in pixels, whatever its own
                // resolution.
                c.drawImageRect(bg, Rect.makeWH(bg.width.toFloat(), bg.height.toFloat()), Rect.makeWH(lp.w * pxPerPt, lp.h * pxPerPt), SamplingMode.LINEAR, null, false)
        }
        lp.play(SkiaSink(c, pxPerPt))
    }

    /**
     * Dokümanı sayfa sayfa raster'a basar; tek sayfa ise düz `out`, çoklu ise
     * `out-1.ext`, `out-2.ext`… üretir. PDF arka planı dahil.
     */
    fun export(doc: DocProject, out: File, format: String = "png", dpi: Int = 150, pages: List<Int>? = null): List<File> {
        FontCatalogNet.awaitDoc(doc)   // render'dan ÖNCE: kullanılan fontlar hazır olsun
        val lps = DocLayout.layout(doc)
        // Out-of-range indices are dropped silently, and null means every page.
        val idx = pages?.filter { it in lps.indices } ?: lps.indices.toList()
        // "jpg" and "jpeg" both map to jpg. Anything else becomes png.
        val ext = format.lowercase().let { if (it.startsWith("jp")) "jpg" else "png" }
        val outs = ArrayList<File>(); out.parentFile?.mkdirs()
        idx.forEachIndexed { k, pi ->
            val img = render(doc, lps[pi], dpi / 72f)
            // Numbering follows the selection order, not the page index: pages [2, 5] give out-1
            // and out-2.
            val f = if (idx.size == 1) out else File(out.parentFile, out.nameWithoutExtension + "-" + (k + 1) + "." + ext)
            val bytes = try { img.encodeToData(if (ext == "jpg") EncodedImageFormat.JPEG else EncodedImageFormat.PNG, 92)?.bytes } finally { img.close() }
                ?: error("görsel kodlanamadı")
            f.writeBytes(bytes); outs.add(f)
        }
        return outs
    }
}
