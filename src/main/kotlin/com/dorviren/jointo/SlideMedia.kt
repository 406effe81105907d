package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Moving media a document can reference: MP4/MOV video and Jointo animations
 *  (by project id). */
object SlideMedia {
    private val posters = ConcurrentHashMap<String, DocImg>() // key → poster
    /**
     * Keys whose poster failed. They are never retried while this object lives.
     */
    private val missing = ConcurrentHashMap.newKeySet<String>()
    private val projects = ConcurrentHashMap<String, Project>() // id → loaded timeline

    fun project(id: String): Project? =
        projects[id] ?: runCatching { ProjectStore().load(id) }.getOrNull()?.also { projects[id] = it }

    /** Duration of the media; 1 when it can't be read. */
    fun duration(m: DocMedia): Float = if (m.kind == "project") {
        project(m.src)?.let { p -> p.timeOf(p.frames.size).coerceAtLeast(0.1f) } ?: 1f
    } else VideoFiles.probe(m.src)?.duration ?: 1f

    /** One frame at time [t], sized for [w]×[h]; null if it can't be read. */
    fun frame(m: DocMedia, t: Float, w: Int, h: Int, preview: Boolean = true): Image? = try {
        if (m.kind == "project") {
            val p = project(m.src) ?: return null
            val total = p.timeOf(p.frames.size).coerceAtLeast(0.01f)
            // The double modulo keeps negative t in range, e.g. total 2 and t = -0.5 gives 1.5.
            // Without looping, t stays just below total so the last frame is still picked.
            val tt = if (m.loop) ((t % total) + total) % total else t.coerceIn(0f, total - 0.001f)
            // Takes the last frame starting at or before tt. With no frames, coerceIn throws and
            // the catch returns null.
            val i = (p.frames.indices.lastOrNull { p.timeOf(it) <= tt } ?: 0).coerceIn(0, p.frames.size - 1)
            val bmp = Bitmap.createBitmap(w.coerceAtLeast(2), h.coerceAtLeast(2), Bitmap.Config.ARGB_8888)
            Exporter.drawFitted(Canvas(bmp), p, i, bmp.width, bmp.height)
            bmp.image()
        } else {
            val info = VideoFiles.probe(m.src) ?: return null
            val tt = if (m.loop) ((t % info.duration) + info.duration) % info.duration else t.coerceIn(0f, info.duration)
            // Previews read through the proxy; otherwise frames come straight from the file.
            if (preview) VideoProxy.ensure(m.src)
            // Falls back to decoding the file directly when the proxy has no frame.
            val bmp = (if (preview) VideoProxy.frame(m.src, tt) else null)
                ?: VideoReader(m.src).use { it.bitmapAt(tt.toDouble(), maxOf(w, h)) } ?: return null
            bmp.image()
        }
    } catch (e: Throwable) { null }

    /** First frame as a cached poster image. */
    private fun poster(m: DocMedia): DocImg? {
        val key = "${m.kind}:${m.src}"
        posters[key]?.let { return it }
        if (key in missing) return null
        // Posters read the file directly at 640×360, bypassing the proxy.
        val img = frame(m, 0f, 640, 360, preview = false)
        val png = img?.encodeToData(EncodedImageFormat.PNG)?.bytes
        val di = if (img != null && png != null) DocImg("media:$key", png, img.width, img.height) else null
        if (di != null) posters[key] = di else missing += key
        return di
    }

    /** Draws the element's poster on a dark box, with a play badge, into the sink. */
    fun emit(m: DocMedia, s: DocSink, x: Float, y: Float, w: Float, h: Float, ctx: DocCtx, editor: Boolean) {
        val img = poster(m)
        s.rect(x, y, w, h, 0xFF1F1B2E.toInt(), null, 0f, 4f)
        if (img != null) {
            // Fits inside the box keeping aspect, centred, e.g. 640×360 into 200×200 gives
            // 200×112.5 at a 43.75 offset.
            val k = min(w / img.w, h / img.h)
            val dw = img.w * k; val dh = img.h * k
            s.image(img, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, floatArrayOf(0f, 0f, 1f, 1f))
        }
        // Play badge; in the editor, a caption when there is no poster.
        val r = min(w, h) * 0.12f
        val cx = x + w / 2f; val cy = y + h / 2f
        s.oval(cx - r, cy - r, 2 * r, 2 * r, 0xCCFFFFFF.toInt(), null, 0f)
        s.poly(floatArrayOf(cx - r * 0.35f, cy - r * 0.5f, cx + r * 0.55f, cy, cx - r * 0.35f, cy + r * 0.5f), true, 0xFF6C4DF5.toInt(), null, 0f)
        if (editor && img == null) s.text(x + 6f, y + 14f, td(if (m.kind == "project") "Jointo animasyonu" else "Video"), "jakarta:600", 9f, 0xFFFFFFFF.toInt())
    }
}
