package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

// Bir projenin karelerini verilen genişlikte (px) tembelce işleyip saklar;
// yükseklik projenin en-boy oranından hesaplanır.
internal class PreviewFrames(
    val p: Project,
    val px: Int,
) {
    private val map = ConcurrentHashMap<Int, ImageBitmap>()

    operator fun get(i: Int): ImageBitmap =
        map.getOrPut(i) {
            // Height keeps the project's aspect ratio and is at least 1 px. For example, px=300 on
            // a 1920×1080 project gives 169.
            val h = ((px * p.height).toFloat() / p.width).roundToInt().coerceAtLeast(1)
            Renderer.bitmap(p, i, px, h).asImageBitmap()
        }
}
