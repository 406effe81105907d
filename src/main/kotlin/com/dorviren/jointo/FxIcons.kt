package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.ConcurrentHashMap

// FxTextures.bitmap() liefert ein Skia‑Image; hier wird es je Name einmal in eine
// ImageBitmap umgewandelt und gepuffert, damit es nicht bei jedem Aufruf neu entsteht.
object FxIcons {
    private val map = ConcurrentHashMap<String, ImageBitmap>()
    /**
     * Only non-null results are cached, so unknown names are looked up again on every call.
     */
    fun get(name: String): ImageBitmap? = map[name] ?: FxTextures.bitmap(name)?.toComposeImageBitmap()?.let { map[name] = it; it }
}
