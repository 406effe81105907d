/*
 * Loads effect PNGs from resources by name and decodes them with Skia. get caches each image and
 * its average color in a concurrent map. A missing or failed load is never cached, so get retries
 * it on the next call. bitmap decodes again on every call.
 */
package com.dorviren.jointo

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

object FxTextures {
    class Tex(val img: Image, val avg: Int)
    private val map = ConcurrentHashMap<String, Tex>()

    fun get(name: String): Tex? {
        map[name]?.let { return it }
        return try {
            val bytes = Res.bytes("/fx/fx_$name.png") ?: return null
            val img = Image.makeFromEncoded(bytes)
            val t = Tex(img, averageColor(img))
            map[name] = t; t
        } catch (_: Throwable) { null }
    }

    /** decoded image of the named effect texture. */
    fun bitmap(name: String): Image? {
        val bytes = Res.bytes("/fx/fx_$name.png") ?: return null
        return Image.makeFromEncoded(bytes)
    }

    /** alpha-weighted RGB average, sampling every second pixel; white if nothing is visible. */
    private fun averageColor(img: Image): Int {
        val bmp = Bitmap()
        // Pixels are read unpremultiplied, so the loop applies alpha weighting itself.
        bmp.allocPixels(ImageInfo.makeN32(img.width, img.height, ColorAlphaType.UNPREMUL))
        if (!img.readPixels(bmp, 0, 0)) return 0xFFFFFFFF.toInt()
        var r = 0.0; var g = 0.0; var b = 0.0; var w = 0.0
        // Step 2 samples about a quarter of the pixels; for a 3×3 image it reads (0,0), (2,0),
        // (0,2) and (2,2).
        for (y in 0 until img.height step 2) for (x in 0 until img.width step 2) {
            val c = bmp.getColor(x, y); val a = ((c ushr 24) and 0xFF) / 255.0
            if (a <= 0.0) continue
            r += ((c ushr 16) and 0xFF) * a; g += ((c ushr 8) and 0xFF) * a; b += (c and 0xFF) * a; w += a
        }
        bmp.close()
        if (w <= 0.0) return 0xFFFFFFFF.toInt()
        // Each weighted sum is divided by the total alpha. For example, red 200 at alpha 0.5 and
        // red 100 at alpha 1 give 200 / 1.5 = 133.
        return (0xFF shl 24) or ((r / w).toInt() shl 16) or ((g / w).toInt() shl 8) or (b / w).toInt()
    }
}
