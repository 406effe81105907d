package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders every frame of [p], in order, [px] pixels wide (the height follows the project's
 * aspect), off the UI thread.
 */
internal suspend fun renderAll(p: Project, px: Int): List<ImageBitmap> = withContext(Dispatchers.Default) {
    val h = (px.toFloat() * p.height / p.width).toInt().coerceAtLeast(1)
    List(p.frames.size) { i -> Renderer.bitmap(p, i, px, h).asImageBitmap() }
}
