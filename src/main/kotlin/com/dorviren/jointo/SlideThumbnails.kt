/*
 * Renders each page's layout piece with cont 0 at 170 pixels wide, keyed by page id; pages lacking
 * one are skipped and any failure returns an empty map.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

fun slideThumbnails(copy: DocProject): Map<String, ImageBitmap> = runCatching {
    val lps = DocLayout.layout(copy, false)
    copy.pages.mapIndexedNotNull { i, p ->
        val lp = lps.firstOrNull { it.src == i && it.cont == 0 } ?: return@mapIndexedNotNull null
        p.id to DocRaster.render(copy, lp, 170f / lp.w).toComposeImageBitmap()
    }.toMap()
}.getOrElse { emptyMap() }
