package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File

/**
 * Decoded images by path, shared by the renderer, the editors and the thumbnails. A path is a
 * file path or "res:<name>" for a bundled drawable (/drawable/<name>.jpg, .png or .webp, see
 * [Res]). A file is decoded again once its modification time or size changes. The least recently
 * used bitmaps are dropped when the pixels held pass [BUDGET]. The bitmaps handed out are shared:
 * callers draw them but never change or recycle them.
 */
object BitmapCache {
    /** Pixel bytes kept before the least recently used bitmaps are dropped (4 bytes a pixel). */
    private const val BUDGET = 256L * 1024 * 1024

    /** A decode result with the stamp of the source it came from; a null bitmap is a failure. */
    private class Entry(val stamp: Long, val bmp: Bitmap?)

    /** Access-ordered, so iteration starts at the least recently used entry. */
    private val entries = LinkedHashMap<String, Entry>(32, 0.75f, true)
    private var bytes = 0L

    /** The image at [path], or null when [path] is null or empty, or the image can't be read. */
    fun get(path: String?): Bitmap? {
        if (path.isNullOrEmpty()) return null
        return cached(path, stamp(path)) { decode(path) }
    }

    /**
     * The image at [path] with its colours multiplied by [tint]'s RGB; the image's own alpha is
     * kept and the tint's alpha is ignored. A white pixel becomes the tint, a black one stays
     * black, so shading drawn in grey survives the recolouring. A tint of 0 means none.
     */
    fun tinted(path: String, tint: Int): Bitmap? {
        if (tint == 0) return get(path)
        // The newline can't occur in a path, so tinted keys never meet plain ones.
        return cached("$path\n$tint", stamp(path)) { get(path)?.let { multiply(it, tint) } }
    }

    /**
     * The cached entry for [key] when it was made from the same [stamp], else the result of [make],
     * stored. [make] runs outside the lock, so a slow decode does not hold up other render
     * threads; two threads may then decode the same image, and the later result is kept.
     */
    private fun cached(key: String, stamp: Long, make: () -> Bitmap?): Bitmap? {
        synchronized(this) {
            val e = entries[key]
            if (e != null && e.stamp == stamp) return e.bmp
        }
        val bmp = make()
        synchronized(this) {
            entries.put(key, Entry(stamp, bmp))?.let { bytes -= size(it.bmp) }
            bytes += size(bmp)
            val it = entries.entries.iterator()
            // Never drops the entry just stored, so one image over the budget still stays cached.
            while (bytes > BUDGET && it.hasNext()) {
                val old = it.next()
                if (old.key == key) continue
                bytes -= size(old.value.bmp); it.remove()
            }
        }
        return bmp
    }

    private fun size(b: Bitmap?): Long = if (b == null) 0L else 4L * b.width * b.height

    /**
     * What a change to the source is detected by: 0 for a bundled drawable, which never changes;
     * for a file its modification time and size, and -1 while it does not exist, so a file that
     * appears later is read then.
     */
    private fun stamp(path: String): Long {
        if (path.startsWith("res:")) return 0L
        val f = File(path)
        if (!f.isFile) return -1L
        return f.lastModified() * 31 + f.length()
    }

    private fun decode(path: String): Bitmap? {
        val bytes = if (path.startsWith("res:"))
            Res.drawablePath(path.removePrefix("res:"))?.let { Res.bytes(it) }
        else runCatching { File(path).readBytes() }.getOrNull()
        return bytes?.let { Bitmap.decode(it) }
    }

    private fun multiply(src: Bitmap, tint: Int): Bitmap? {
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val tr = (tint shr 16) and 0xFF; val tg = (tint shr 8) and 0xFF; val tb = tint and 0xFF
        for (i in px.indices) {
            val c = px[i]
            // Each channel is scaled by tint/255, rounded: 200 under a tint channel of 128 gives 100.
            val r = (((c shr 16) and 0xFF) * tr + 127) / 255
            val g = (((c shr 8) and 0xFF) * tg + 127) / 255
            val b = ((c and 0xFF) * tb + 127) / 255
            px[i] = (c and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.fromArgb(w, h, px)
    }
}
