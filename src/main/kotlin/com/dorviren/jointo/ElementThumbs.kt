package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image

/** Eleman küçük resimleri için id başına önbellek; çözülemeyen baytlar null
 *  döner ve önbelleğe alınmaz. */
object ElementThumbs {
    /**
     * Missing or undecodable bytes are not cached and are retried on every call. Two concurrent
     * calls may decode the same id.
     */
    fun get(id: String): ImageBitmap? = map[id] ?: ElementCatalog.bytes(id)?.let { b ->
        runCatching { Image.makeFromEncoded(b).toComposeImageBitmap() }.getOrNull()?.also { map[id] = it }
    }

    private val map = ConcurrentHashMap<String, ImageBitmap>()
}
