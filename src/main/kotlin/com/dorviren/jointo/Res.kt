/*
 * Loads classpath resources as bytes or as Skia-decoded images; image names map to a /drawable
 * path by extension, and decoded bitmaps are cached by name in a concurrent map.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image

object Res {
    private val images = ConcurrentHashMap<String, ImageBitmap>()

    fun bytes(path: String): ByteArray? =
        Res::class.java.getResourceAsStream(path)?.use { it.readBytes() }

    // İlk bulunan uzantıdaki drawable kaynağının yolu; hiçbiri yoksa null.
    fun drawablePath(name: String): String? = listOf("jpg", "png", "webp")
        .map { ext -> "/drawable/$name.$ext" }
        .firstOrNull { Res::class.java.getResource(it) != null }

    fun image(name: String): ImageBitmap {
        images[name]?.let { return it }
        val path = drawablePath(name)
        if (path != null) {
            val b = bytes(path)
            // When two threads decode one name at once, putIfAbsent makes both return the bitmap
            // that was cached first. A missing file or stream falls through to the error.
            if (b != null) return Image.makeFromEncoded(b).toComposeImageBitmap()
                .let { images.putIfAbsent(name, it) ?: it }
        }
        error("Kaynak bulunamadı: $name")
    }
}
