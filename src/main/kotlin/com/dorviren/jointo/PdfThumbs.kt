/*
 * Keeps rendered page thumbnails in an access-ordered map and renders batches of project pages
 * into it. render lays out the document, rasterizes each requested page's first layout piece, and
 * stores it under key, which get reads.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

/** In-memory LRU cache (at most 400 entries) of rendered PDF page thumbnails, plus batch rendering. */
object PdfThumbs {
    /**
     * Access order makes each read move an entry to the end, so the eldest evicted past 400 is the
     * least recently used.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 400
    }
    /**
     * Any change to the page, watermark, margins or page count gives a new key, suffixed with the
     * width.
     */
    fun key(doc: DocProject, p: DocPage, w: Int): String =
        "${(p.toJson().toString() + doc.sources.getOrNull(p.pdfSrc) + doc.watermark?.toJson() + doc.header?.toJson() + doc.footer?.toJson() + doc.pageNumbers + doc.margins.toJson() + doc.pages.size).hashCode()}@$w"

    fun get(k: String): ImageBitmap? = synchronized(cache) { cache[k] }

    fun render(doc: DocProject, pages: List<Int>, widthPx: Int): Map<Int, ImageBitmap> {
        if (pages.isEmpty()) return emptyMap()
        PdfImport.ensure()
        val lps = DocLayout.layout(doc)
        val out = HashMap<Int, ImageBitmap>()
        for (i in pages) {
            // The piece with cont 0 is the first one laid out from source page i; pages with none
            // are skipped.
            val lp = lps.firstOrNull { it.src == i && it.cont == 0 } ?: continue
            val bmp = runCatching {
                // A render failure drops only this page, not the batch.
                DocRaster.render(doc, lp, widthPx / lp.w).toComposeImageBitmap()
            }.getOrNull() ?: continue
            synchronized(cache) { cache[key(doc, doc.pages[i], widthPx)] = bmp }
            out[i] = bmp
        }
        return out
    }
}
