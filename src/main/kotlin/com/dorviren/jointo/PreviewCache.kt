/*
 * Keeps rendered preview frame lists in memory in two separately budgeted LRU pools, chosen by key
 * prefix, so one kind of preview cannot push out the other. Each pool estimates memory as width ×
 * height × 4 bytes per bitmap and evicts its least recently used entries after a put. getOrPut
 * builds and stores frames only on a miss.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import java.util.LinkedHashMap

// Önizleme karelerini tutan bellek önbelleği — iki ayrı LRU havuz, böylece
// karakter önizlemeleri genel önizlemeleri kovalamaz (ve tersi).
object PreviewCache {
    private class FrameLru(private val budget: Long) {
        /**
         * Access order is true, so each get moves the key to the end and iteration starts from the
         * least recently used entry.
         */
        private val lru = LinkedHashMap<String, List<ImageBitmap>>(64, 0.75f, true)
        private var bytes = 0L
        private fun sizeOf(fr: List<ImageBitmap>) = fr.sumOf { it.width.toLong() * it.height * 4 }

        @Synchronized fun get(key: String): List<ImageBitmap>? = lru[key]

        @Synchronized fun put(key: String, fr: List<ImageBitmap>) {
            lru.put(key, fr)?.let { bytes -= sizeOf(it) }
            bytes += sizeOf(fr)
            val it = lru.entries.iterator()
            // Because of the size > 1 check, a single entry larger than the budget still stays: a
            // 300 MB entry in the 200 MB pool stays as the only entry.
            while (bytes > budget && lru.size > 1 && it.hasNext()) {
                val e = it.next()
                if (e.key == key) continue  // yeni ekleneni atma
                bytes -= sizeOf(e.value); it.remove()
            }
        }
    }

    // "char:…" anahtarlı her şey karakter havuzuna gider, kalanı genele.
    private val general = FrameLru(200L * 1024 * 1024)
    private val chars = FrameLru(96L * 1024 * 1024)
    private fun lruOf(key: String) = if (key.startsWith("char:")) chars else general

    fun get(key: String) = lruOf(key).get(key)
    fun put(key: String, frames: List<ImageBitmap>) = lruOf(key).put(key, frames)
    fun getOrPut(key: String, build: () -> List<ImageBitmap>): List<ImageBitmap> {
        get(key)?.let { return it }
        return build().also { put(key, it) }
    }
}
