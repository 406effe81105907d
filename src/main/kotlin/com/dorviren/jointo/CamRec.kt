/*
 * Records camera frames while `active()` is true. The backend callback first stores each raw frame
 * in `latest`. It then drops frames that arrive faster than `fps`, mirrors the image and converts
 * BGRA to opaque ARGB. Next it scales the image so the short side is at most 480 px, writes a JPEG
 * and appends the file with its timestamp to `frames`. If there is no backend, `error` is set to
 * NO_CAMERA.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Kamera karelerini en çok `fps` kare/saniye hızında aynalayıp JPEG olarak
 * [dir] klasörüne kaydeder. `active` = o an kaydediliyor mu.
 */
class CamRec(
    private val dir: File,
    private val clock: () -> Double,
    private val active: () -> Boolean,
    private val fps: Int = 15,
) {
    class Frame(val ts: Double, val file: File)

    val frames = CopyOnWriteArrayList<Frame>()

    /** Kaynak akışı son hatayı bildirdiyse doldurulur. */
    @Volatile
    var error: CamError? = null

    /** Son gelen ham kare (ayna uygulanmamış). */
    @Volatile
    var latest: CamFrame? = null

    private var session: AutoCloseable? = null
    private var lastTs = -1.0
    fun start(backend: CamBackend?, dev: CamDevice) {
        dir.mkdirs()
        session = backend?.open(dev, { f ->
            latest = f
            if (!active()) return@open
            val ts = clock()
            // The 0.004 s slack lets slightly early frames pass: at 15 fps the gap needs to be
            // only about 0.0627 s. Because `lastTs` starts at -1, the first frame is always kept.
            if (lastTs >= 0 && ts - lastTs < 1.0 / fps - 0.004) return@open
            lastTs = ts
            runCatching {
                val m = FrameIO.mirror(f) // BGRA8888 olarak aynala
                // BGRA → ARGB (tam opak)
                val px = IntArray(m.w * m.h) { i ->
                    val o = i * 4
                    (0xFF shl 24) or
                        ((m.bgra[o + 2].toInt() and 0xff) shl 16) or
                        ((m.bgra[o + 1].toInt() and 0xff) shl 8) or
                        (m.bgra[o].toInt() and 0xff)
                }
                var bmp = Bitmap.fromArgb(m.w, m.h, px) ?: return@runCatching
                // Kısa kenar 480 pikseli aşıyorsa küçült (en-boy oranı korunur).
                val s = 480f / minOf(m.w, m.h)
                if (s < 1f) {
                    // For example, 1280×720 gives s ≈ 0.667, so the output is 853×480.
                    val nw = (m.w * s).toInt()
                    val nh = (m.h * s).toInt()
                    val b2 = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888)
                    Canvas(b2).drawBitmap(bmp, null, RectF(0f, 0f, b2.width.toFloat(), b2.height.toFloat()), Paint(2))
                    bmp.recycle()
                    bmp = b2
                }
                // The name index is the frame count before the add, so the names run c00000.jpg,
                // c00001.jpg, and so on.
                val f = File(dir, "c%05d.jpg".format(frames.size))
                try {
                    f.outputStream().buffered().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                } finally {
                    bmp.recycle()
                }
                // A frame is added only after its JPEG is written. Any exception inside
                // `runCatching` skips the frame, but `lastTs` has already been updated.
                frames.add(Frame(ts, f))
            }
        }, { error = it }) ?: run {
            error = CamError.NO_CAMERA // kaynak yok
            null
        }
    }

    fun stop() {
        // Close failures are ignored, and `session` is cleared so a repeated `stop` does nothing.
        runCatching { session?.close() }
        session = null
    }
}
