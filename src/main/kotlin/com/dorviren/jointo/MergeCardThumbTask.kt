package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Birleştirme kartı için küçük resmi yükleyen görev.
class MergeCardThumbTask(private val item: MergeItem) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The result, possibly null, comes straight from PdfMerge.thumbOf for this item.
     */
    override suspend fun invoke(s: CoroutineScope) = PdfMerge.thumbOf(item)
}
