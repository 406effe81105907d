/*
 * Renders the first laid-out page of a DocProject to a Compose bitmap and caches it by key; a
 * cached key skips rendering, and a failure is logged and returns null without caching.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.ConcurrentHashMap

/** Şablon önizleme küçük resimlerini önbellekleyen hafif render. */
internal object DocThumbs {
    private val map = ConcurrentHashMap<String, ImageBitmap>()

    fun get(key: String): ImageBitmap? = map[key]

    fun render(key: String, doc: DocProject, widthPx: Float = 260f): ImageBitmap? =
        map[key] ?: runCatching {
            PdfImport.ensure()
            val lp = DocLayout.layout(doc).first()
            // The scale is widthPx divided by the page width, so 260 px over a 520-wide page gives
            // 0.5.
            DocRaster.render(doc, lp, widthPx / lp.w).toComposeImageBitmap()
        }.onFailure { System.err.println("Jointo: belge önizlemesi: $it") }
            .getOrNull()
            ?.also {
                // Önbellek büyüdüğünde tamamen boşaltılır
                if (map.size > 120) map.clear()
                map[key] = it
            }
}
