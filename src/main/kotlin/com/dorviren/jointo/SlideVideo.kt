/*
 * Renders a slide deck into an MP4 file through Exporter. size derives the output dimensions from
 * the requested width and the deck's aspect ratio. write hands Exporter.writeMp4 a per-frame
 * callback that draws the presentation frame at t = i / fps onto a Skia bitmap. The callback then
 * overlays the latest camera frame as a round inset in the bottom-right corner and copies the
 * pixels into the encoder's int array.
 */
package com.dorviren.jointo

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * Sunumu [Exporter] üzerinden **MP4'e** dönüştürür (köşede dairesel kamera kutusuyla).
 * Slayt elementleri [SlideRender] ile, fotoğraf/videolar [SlideMedia] kareleriyle çizilir.
 */
object SlideVideo {

    /** Çıktı boyutu [width]'e ve slayt oranına göre, [Exporter.supportedSize] ile. */
    fun size(deck: SlideDeck, width: Int): Pair<Int, Int> =
        Exporter.supportedSize(width, (width * deck.hPt / deck.wPt).roundToInt())

    /**
     * [frameAt] — t saniyesindeki sunum karesi.
     * [cam] — kamera karelerinin düz listesi (ts artan).
     * Geriye yazılan kare sayısını döndürür.
     */
    fun write(
        doc: DocProject, deck: SlideDeck, out: File, width: Int, fps: Int,
        dur: Double, frameAt: (Double) -> SlideFrame,
        cam: List<CamRec.Frame>, progress: (Float) -> Unit = {},
    ): Int {
        val (w, h) = size(deck, width)
        // Frame count is rounded up and kept at least 1: 2.5 s at 30 fps gives 75 frames, and 0 s
        // still gives one.
        val total = kotlin.math.ceil(dur * fps).toInt().coerceAtLeast(1)
        val bmp = Bitmap().apply { allocN32Pixels(w, h, true) }
        val canvas = Canvas(bmp)
        val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        // These persist across callbacks, so the camera image is decoded again only when the
        // frame's file changes.
        var camFile: File? = null; var camImg: Image? = null
        // Medya kare önbelleği — aynı (medya, zaman) için fotoğraf/video yalnız 1 kez çözülür.
        val mediaCache = HashMap<String, Image?>()
        out.parentFile?.mkdirs()
        Exporter.writeMp4(out, w, h, fps, total, progress) { i, px ->
            val t = i / fps.toDouble()
            val frame = frameAt(t)
            canvas.clear(0xFF000000.toInt())
            SlideRender.drawFrame(canvas, w.toFloat(), h.toFloat(), deck, frame) { m, sp ->
                // Zamanı 1/12 sn'ye yuvarla → aynı (medya, zaman) çağrısı önbellekten döner.
                val q = floor(t * 12) / 12
                val key = "${m.id}@$q"
                mediaCache[key] ?: SlideMedia.frame(m, q.toFloat(), (sp.w * 2).toInt(), (sp.h * 2).toInt(), false)
                    ?.also {
                        if (mediaCache.size > 30) mediaCache.clear()   // kaba temizlik: hepsi silinir
                        mediaCache[key] = it
                    }
            }
            // Kamera kutusu — köşeye dairesel hapsedilmiş.
            val cf = cam.lastOrNull { it.ts <= t }
            // Picks the last camera frame at or before t, so no inset appears before the first
            // timestamp.
            if (cf != null) {
                if (cf.file != camFile) {
                    camFile = cf.file
                    // A failed decode leaves camImg null and skips the inset until the file
                    // changes.
                    camImg = runCatching { Image.makeFromEncoded(cf.file.readBytes()) }.getOrNull()
                }
                camImg?.let { img ->
                    val d = h * 0.26f; val mg = h * 0.04f
                    val x = w - d - mg; val y = h - d - mg
                    val s = canvas.save()
                    canvas.clipRRect(RRect.makeXYWH(x, y, d, d, d / 2), true)
                    // Cover scaling uses the larger ratio so the image fills the circle, is
                    // centred, and its overflow is clipped.
                    val k = max(d / img.width, d / img.height)
                    val dw = img.width * k; val dh = img.height * k
                    canvas.drawImageRect(img, Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                        Rect.makeXYWH(x + (d - dw) / 2, y + (d - dh) / 2, dw, dh), SamplingMode.LINEAR, null, false)
                    // Removes the clip before stroking the white ring.
                    canvas.restoreToCount(s)
                    canvas.drawCircle(x + d / 2, y + d / 2, d / 2, Paint().apply {
                        mode = PaintMode.STROKE; strokeWidth = h * 0.006f; color = 0xFFFFFFFF.toInt(); isAntiAlias = true
                    })
                }
            }
            val bytes = bmp.readPixels(info, w * 4, 0, 0)
            // Little-endian reads turn the BGRA bytes into ARGB ints, copying at most w*h of them.
            if (bytes != null) ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer().get(px, 0, min(px.size, w * h))
        }
        bmp.close()
        return total
    }
}
