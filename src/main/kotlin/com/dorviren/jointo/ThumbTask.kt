/*
 * Loads a merge item's thumbnail in a coroutine through PdfMerge.thumbOf.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

class ThumbTask(private val item: MergeItem) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(s: CoroutineScope) = PdfMerge.thumbOf(item)
}
