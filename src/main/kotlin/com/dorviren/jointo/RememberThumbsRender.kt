package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class RememberThumbsRender(
    private val copy: DocProject,
    private val chunk: List<Int>,
    private val widthPx: Int,
) {
    // Any rendering failure yields an empty thumbnail map for this chunk.
    suspend operator fun invoke(scope: CoroutineScope): Map<Int, ImageBitmap?> {
        // An empty map has no keys, so every page in this chunk simply comes back absent.
        return runCatching { PdfThumbs.render(copy, chunk, widthPx) }.getOrDefault(emptyMap())
    }
}
