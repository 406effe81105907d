package com.dorviren.jointo

import java.io.File
import org.jetbrains.skia.Image

/**
 * Görsel kaynak çözücüsü: src "element:", "brand:logo", "asset:" önekli
 * ya da ham yol olabilir. Okunamayan ya da çözülemeyen kaynak null döner.
 */
object DocImages {
    // LRU önbellek: en fazla 48 giriş, en az kullanılan çıkar.
    private val cache = object : LinkedHashMap<String, DocImg>(32, 0.75f, true) {
        // Access-ordered map: a read refreshes an entry, and the 49th insert evicts the least
        // recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DocImg>?) = size > 48
    }

    fun resolve(src: String, doc: DocProject?): DocImg? {
        if (src.isBlank()) return null
        val file = when {
            src.startsWith("element:") -> null
            // "brand:logo" — kitin güncel logosu; anahtar yol+mtime içerdiğinden
            // logo değişince önbellek kendiliğinden yenilenir.
            src == "brand:logo" -> BrandKit.kit.logo?.let { File(it) }
            src.startsWith("asset:") ->
                doc?.let { DocPackage.inside(DocStore.assetDir(it.id), src.removePrefix("asset:")) }
            else -> File(src)
        }
        // Including mtime in the key means an edited file misses the cache. Entries with no file
        // are keyed by src.
        val key = if (file != null) "${file.absolutePath}@${file.lastModified()}" else src
        synchronized(cache) { cache[key]?.let { return it } }
        // Failures are not cached, so an unresolved src is retried on every call.
        val bytes = runCatching {
            when {
                src.startsWith("element:") ->
                    ElementCatalog.bytes(src.removePrefix("element:"))
                file != null -> if (file.isFile) file.readBytes() else null
                else -> null
            }
        }.getOrNull() ?: return null
        val img = runCatching {
            val sk = Image.makeFromEncoded(bytes)
            DocImg(key, bytes, sk.width, sk.height) }.getOrNull()
            ?: return null
        synchronized(cache) { cache[key] = img }
        return img
    }
}
