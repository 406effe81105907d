/*
 * Builds shape clip paths and draws framed image elements cell by cell, and renders QR images.
 * drawFrameContent gets each cell's rectangle from cellRect, clips it with windowPath and fills it
 * with a centre-cropped photo from cover or with a flat colour; cellAt maps a scene point back to
 * a cell through the same layout. qrBitmap layers an optionally tinted frame, a white panel and
 * the QR modules, and writeQr saves the result as PNG.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.Path
import com.dorviren.jointo.gfx.Rect
import com.dorviren.jointo.gfx.RectF
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Programatik şekil yolları, kare parçalama ve QR üretimi. */
object ElementArt {

    /**
     * Heart outline sampled at 240 points of a parametric curve, stored as interleaved x,y pairs
     * and rescaled so both axes span 0..1; y is negated so the lobes sit on top in y-down
     * coordinates. Built once on first use.
     */
    private val heartUnit: FloatArray by lazy {
        val n = 240
        val raw = FloatArray(n * 2)
        for (i in 0 until n) {
            val t = 2 * PI * i / n
            raw[i * 2] = (16 * sin(t).pow(3)).toFloat()
            raw[i * 2 + 1] = (-(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t))).toFloat()
        }
        var x0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE
        var y0 = Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        for (i in 0 until n) {
            x0 = minOf(x0, raw[i * 2]); x1 = maxOf(x1, raw[i * 2])
            y0 = minOf(y0, raw[i * 2 + 1]); y1 = maxOf(y1, raw[i * 2 + 1])
        }
        FloatArray(n * 2) { i ->
            if (i % 2 == 0) (raw[i] - x0) / (x1 - x0) else (raw[i] - y0) / (y1 - y0)
        }
    }
    /**
     * Unknown shape names fall back to a plain rectangle; corner only matters for rrect.
     */
    fun windowPath(shape: String, r: RectF, corner: Float = 0f): Path = Path().apply {
        when (shape) {
            "oval" -> addOval(r, Path.Direction.CW)
            "arch" -> {
                // Üstte yarım daire (soldan sağa), altta düz kenarlar.
                val rad = r.width() / 2f
                val cx = r.centerX()
                // The centre lies one radius below the top so the arc touches it; angles from PI
                // to 2*PI have negative sine, tracing the upper half from left to right.
                val cy = r.top + rad
                val n = 48
                for (i in 0..n) {
                    val a = PI + PI * i / n
                    val x = (cx + rad * cos(a)).toFloat()
                    val y = (cy + rad * sin(a)).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                lineTo(r.right, r.bottom); lineTo(r.left, r.bottom); close()
            }
            "heart" -> {
                val u = heartUnit
                val n = u.size / 2
                for (i in 0 until n) {
                    val x = r.left + u[i * 2] * r.width()
                    val y = r.top + u[i * 2 + 1] * r.height()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            "rrect" -> {
                // corner is a fraction of the shorter side: 0.1 on a 200x100 rect gives a radius
                // of 10.
                val rr = corner * minOf(r.width(), r.height())
                addRoundRect(r, rr, rr, Path.Direction.CW)
            }
            else -> { moveTo(r.left, r.top); lineTo(r.right, r.top); lineTo(r.right, r.bottom)
                     lineTo(r.left, r.bottom); close() }
        }
    }

    /** Normalleştirilmiş kare kutusu (sol,üst,sağ,alt) → sahnede mutlak dikdörtgen. */
    fun cellRect(f: ElFrame, i: Int, box: RectF): RectF {
        // Example: cell [0, 0, 0.5, 1] in a box 200 wide starting at 0 gives its left half.
        val c = f.cells[i]
        return RectF(box.left + c[0] * box.width(), box.top + c[1] * box.height(),
                     box.left + c[2] * box.width(), box.top + c[3] * box.height())
    }

    // Boş karelerin dolgu rengi.
    const val EMPTY_FILL = 0xFFEDE8F7.toInt()

    /** Çerçeve içeriği: şekle kırp, her karede cover fotoğraf çiz. */
    fun drawFrameContent(c: Canvas, e: ImageEl, f: ElFrame, box: RectF, paint: Paint) {
        for (i in f.cells.indices) {
            val r = cellRect(f, i, box)
            // Yapay kesikliği önle: aralığı örtmek için karelere küçük bant payı.
            val b = 0.02f
            // Grows each cell by 2% per side so neighbouring clips overlap instead of leaving a
            // seam.
            val rr = RectF(r.left - r.width() * b, r.top - r.height() * b,
                           r.right + r.width() * b, r.bottom + r.height() * b)
            val clip = windowPath(f.shape, rr, f.r)
            val s = c.save()
            c.sk.clipPath(clip.sk, true)
            val bmp = f.photos.getOrNull(i)?.let { BitmapCache.get(it) }
            if (bmp == null) {
                // Restores the shared paint colour for later draws.
                val old = paint.color
                paint.color = EMPTY_FILL
                c.drawRect(rr, paint)
                paint.color = old
            } else {
                // Mirrors horizontally about the cell centre, matching the flip that cellAt
                // undoes.
                if (e.flipX) { c.translate(rr.centerX(), 0f); c.scale(-1f, 1f); c.translate(-rr.centerX(), 0f) }
                cover(c, bmp, rr, paint)
            }
            c.restoreToCount(s)
        }
    }

    /**
     * Centre-crops bmp to r's aspect ratio. Example: r 200x100 (ratio 2) and a 300x300 bitmap take
     * the else branch: nh = 150, src = (0, 75, 300, 225).
     */
    fun cover(c: Canvas, bmp: Bitmap, r: RectF, paint: Paint) {
        val ca = r.width() / r.height()
        val ba = bmp.width.toFloat() / bmp.height
        val src = Rect(0, 0, 0, 0)
        if (ba > ca) {
            val nw = (bmp.height * ca).toInt().coerceAtLeast(1)
            val x = (bmp.width - nw) / 2; src.set(x, 0, x + nw, bmp.height)
        } else {
            val nh = (bmp.width / ca).toInt().coerceAtLeast(1)
            val y = (bmp.height - nh) / 2; src.set(0, y, bmp.width, y + nh)
        }
        c.drawBitmap(bmp, src, r, paint)
    }

    /**
     * Returns the first cell containing (x, y), or -1 with no frame, with bone 0 or more, or with
     * no match. The point is rotated by -rot about the element centre, mirrored for flipX, then
     * scaled by w and h and shifted by 0.5 into the cells' 0..1 space.
     */
    fun cellAt(e: ImageEl, x: Float, y: Float): Int {
        val f = e.frame ?: return -1
        if (e.bone >= 0) return -1
        val a = Math.toRadians(-e.rot.toDouble())
        val dx = x - e.x; val dy = y - e.y
        var lx = (dx * cos(a) - dy * sin(a)).toFloat()
        val ly = (dx * sin(a) + dy * cos(a)).toFloat()
        if (e.flipX) lx = -lx
        val u = lx / e.w + 0.5f; val v = ly / e.h + 0.5f
        return f.cells.indexOfFirst { u >= it[0] && u <= it[2] && v >= it[1] && v <= it[3] }
    }

    // ── QR ──
    private const val QR_INK = 0xFF1F1B2E.toInt()
    private const val QR_PANEL = 0xFFFFFFFF.toInt()

    /** Metin → renkli çerçeveli QR (panel beyaz). */
    fun qrBitmap(text: String, tint: Int, side: Int = 640): Bitmap? {
        // Encoding failure returns null instead of throwing.
        val m = runCatching { QrCode.matrix(text, ErrorCorrectionLevel.Q) }.getOrNull() ?: return null
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val pt = Paint(3)
        // Renkli çerçeve sanatı (varsa), tint verilmişse tonlanır.
        ElementCatalog.bitmap("qr_frame")?.let { frame ->
            c.drawBitmap(if (tint != 0) tintedCopy(frame, tint) else frame, null,
                RectF(0f, 0f, side.toFloat(), side.toFloat()), pt)
        }
        // Ortadaki beyaz panele QR — çerçeve içinde kalır.
        val pad = side * 0.13f
        val panel = RectF(pad, pad, side - pad, side - pad)
        pt.color = QR_PANEL
        c.drawRoundRect(panel, side * 0.05f, side * 0.05f, pt)
        // Two blank modules per side form a quiet zone. Side 640 gives a 473.6-wide panel; 25
        // modules give n = 29 and cells near 16.3 pixels.
        val q = 2
        val n = m.width + q * 2
        val cell = panel.width() / n
        pt.color = QR_INK; pt.isAntiAlias = false
        for (y in 0 until m.height) for (x in 0 until m.width) {
            // Half-pixel overlap without anti-aliasing keeps adjacent modules free of hairline
            // gaps.
            if (m[x, y]) c.drawRect(panel.left + (x + q) * cell, panel.top + (y + q) * cell,
                                  panel.left + (x + q) * cell + cell + 0.5f,
                                  panel.top + (y + q) * cell + cell + 0.5f, pt)
        }
        return out
    }

    /** Çerçeveyi renge tonla: beyaz üzerine birleştirilen her kanal tint kanalıyla çarpılır, alfa korunur. */
    fun tintedCopy(src: Bitmap, tint: Int): Bitmap {
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val tr = (tint shr 16 and 0xff) / 255f; val tg = (tint shr 8 and 0xff) / 255f; val tb = (tint and 0xff) / 255f
        // Transparent pixels become 0; every other channel is composited over white by its alpha,
        // multiplied by the matching tint channel and rounded, keeping alpha.
        for (i in px.indices) {
            val c = px[i]; val a = c ushr 24 and 0xff
            if (a == 0) { px[i] = 0; continue }
            val lum = ((c shr 16 and 0xff) / 255f * (a / 255f) + (1 - a / 255f))
            val lb = (c and 0xff) / 255f * (a / 255f) + (1 - a / 255f)
            val lg = (c shr 8 and 0xff) / 255f * (a / 255f) + (1 - a / 255f)
            val r = (lum * tr * 255 + 0.5f).toInt().coerceIn(0, 255)
            val g = (lg * tg * 255 + 0.5f).toInt().coerceIn(0, 255)
            val b = (lb * tb * 255 + 0.5f).toInt().coerceIn(0, 255)
            px[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        // Falls back to the untinted source if the bitmap cannot be built.
        return Bitmap.fromArgb(w, h, px) ?: src
    }

    fun normalizeLink(s: String): String {
        val t = s.trim()
        if (t.isEmpty()) return t
        if ("://" in t || t.startsWith("mailto:") || t.startsWith("tel:")) return t
        return if ('.' in t && ' ' !in t) "https://$t" else t
    }

    /** QR'ı dosyaya yaz, yolunu döndür. */
    fun writeQr(projectId: String, text: String, tint: Int): String? {
        val b = qrBitmap(text, tint) ?: return null
        val dir = File(AppDirs.files, "images").apply { mkdirs() }
        // Hashing text and tint together maps equal inputs to the same file, which a rewrite
        // replaces.
        val f = File(dir, "$projectId-qr-${Integer.toHexString((text + "#" + tint).hashCode())}.png")
        return runCatching {
            FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            f.absolutePath
        }.getOrNull()
    }
}
