/*
 * Keeps ImageBitmaps under string keys in a least-recently-used cache capped by an estimated byte
 * total; get and put both lock the object, so the map and the running byte count change together.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

internal object LookThumbCache {
    private const val BUDGET = 64L * 1024 * 1024 // intrinsic pixels × 4 bytes
    private val map = LinkedHashMap<String, ImageBitmap>(64, 0.75f, true)
    private var bytes = 0L

    private fun sizeOf(v: ImageBitmap) = v.width.toLong() * v.height * 4

    @Synchronized
    fun get(k: String): ImageBitmap? = map[k]

    @Synchronized
    fun put(k: String, v: ImageBitmap) {
        val old = map.put(k, v)
        if (old != null) bytes -= sizeOf(old)
        bytes += sizeOf(v)
        // access-ordered map: evict least recently used entries first, never the one just put
        val it = map.entries.iterator()
        // Requiring more than one entry lets a lone bitmap stay cached even when it alone exceeds
        // the budget.
        while (bytes > BUDGET && map.size > 1 && it.hasNext()) {
            val e = it.next()
            if (e.key == k) continue
            bytes -= sizeOf(e.value)
            it.remove()
        }
    }
}
