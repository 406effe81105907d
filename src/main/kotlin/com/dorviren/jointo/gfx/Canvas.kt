/*
 * Wraps a Skia canvas behind an Android-style drawing API. Coordinates given as separate floats or
 * as wrapper rects become Skia Rects, and the wrapper Paint, Path, Matrix and Bitmap types pass
 * their Skia objects through. The save/restore stack lives in the Skia canvas, so the counts
 * returned by the save calls are what restoreToCount expects. Bitmaps are drawn with the shared
 * trilinear Sampling, and text is positioned by measuring its width with a font resolved through
 * Fonts.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.RRect
import org.jetbrains.skia.SamplingMode

// Filtrage trilinéaire (linéaire + mipmaps) : anti-aliasing propre quand on réduit les images.
val Sampling: SamplingMode = FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR)

/**
 * Holds no state of its own: every call forwards to sk, so clip and transform are those of the
 * underlying Skia canvas.
 */
class Canvas(internal val sk: org.jetbrains.skia.Canvas) {
    // Draws straight onto the pixels of b through a new Skia canvas built on b.sk.
    constructor(b: Bitmap) : this(org.jetbrains.skia.Canvas(b.sk))

    fun save(): Int = sk.save()
    fun restore() { sk.restore() }
    fun restoreToCount(n: Int) { sk.restoreToCount(n) }
    fun saveLayer(l: Float, t: Float, r: Float, b: Float, p: Paint?): Int =
        sk.saveLayer(org.jetbrains.skia.Rect.makeLTRB(l, t, r, b), p?.sk)

    // Layer avec alpha simple.
    fun saveLayerAlpha(l: Float, t: Float, r: Float, b: Float, alpha: Int): Int {
        // Alpha is clamped, so 300 becomes 255 and -5 becomes 0.
        val p = org.jetbrains.skia.Paint().apply { this.alpha = alpha.coerceIn(0, 255) }
        val n = sk.saveLayer(org.jetbrains.skia.Rect.makeLTRB(l, t, r, b), p)
        // The temporary paint is closed once saveLayer has returned, and the returned count is
        // what restoreToCount needs.
        p.close()
        return n
    }

    fun translate(dx: Float, dy: Float) { sk.translate(dx, dy) }
    fun scale(sx: Float, sy: Float) { sk.scale(sx, sy) }
    fun rotate(deg: Float) { sk.rotate(deg) }
    fun concat(m: Matrix) { sk.concat(m.sk()) }

    // Gives the nine values of the current local-to-device 3x3 matrix.
    fun localToDevice(): FloatArray = sk.localToDeviceAsMatrix33.mat

    fun clipRect(l: Float, t: Float, r: Float, b: Float) {
        // The clip intersects the current one, with antialiased edges.
        sk.clipRect(org.jetbrains.skia.Rect.makeLTRB(l, t, r, b), true)
    }

    fun drawColor(c: Int) {
        // drawPaint covers the whole current clip with c.
        val p = org.jetbrains.skia.Paint().apply { color = c }
        sk.drawPaint(p); p.close()
    }

    fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) {
        sk.drawRect(org.jetbrains.skia.Rect.makeLTRB(l, t, r, b), p.sk)
    }
    fun drawRect(r: RectF, p: Paint) { sk.drawRect(r.sk(), p.sk) }
    fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) {
        sk.drawRRect(RRect.makeLTRB(r.left, r.top, r.right, r.bottom, rx, ry), p.sk)
    }
    fun drawPath(path: Path, p: Paint) { sk.drawPath(path.sk, p.sk) }
    fun drawPoint(x: Float, y: Float, p: Paint) { sk.drawPoint(x, y, p.sk) }
    fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) {
        sk.drawLine(x0, y0, x1, y1, p.sk)
    }
    fun drawCircle(cx: Float, cy: Float, r: Float, p: Paint) { sk.drawCircle(cx, cy, r, p.sk) }
    fun drawOval(l: Float, t: Float, r: Float, b: Float, p: Paint) {
        sk.drawOval(org.jetbrains.skia.Rect.makeLTRB(l, t, r, b), p.sk)
    }

    /** Dessine (un découpage de) [b] dans le rect de destination, mis à l'échelle linéairement. */
    fun drawBitmap(b: Bitmap, src: Rect?, dst: RectF, p: Paint?) {
        // A null src means the whole bitmap, and integer src edges are converted to floats.
        val s = if (src == null) org.jetbrains.skia.Rect.makeWH(b.width.toFloat(), b.height.toFloat())
        else org.jetbrains.skia.Rect.makeLTRB(src.left.toFloat(), src.top.toFloat(), src.right.toFloat(), src.bottom.toFloat())
        // The final true asks for strict sampling, so filtering does not read pixels outside s.
        sk.drawImageRect(b.image(), s, dst.sk(), Sampling, p?.sk, true)
    }

    fun drawBitmap(b: Bitmap, m: Matrix, p: Paint?) {
        // The matrix applies only to this draw. Since src and dst are the same full rect, the
        // image keeps its own size in the matrix's space.
        sk.save(); sk.concat(m.sk())
        sk.drawImageRect(
            b.image(),
            org.jetbrains.skia.Rect.makeWH(b.width.toFloat(), b.height.toFloat()),
            org.jetbrains.skia.Rect.makeWH(b.width.toFloat(), b.height.toFloat()),
            Sampling, p?.sk, true,
        )
        sk.restore()
    }

    fun drawText(text: String, x: Float, y: Float, p: Paint) {
        // A null typeface falls back to Typeface.DEFAULT, and a font is built on each call.
        val font = Fonts.font(p.typeface ?: Typeface.DEFAULT, p.textSize)
        val w = font.measureTextWidth(text)
        // Shifts the start so x is the anchor. For a width of 40, CENTER starts at x-20 and RIGHT
        // starts at x-40.
        val dx = when (p.textAlign) {
            Paint.Align.LEFT -> 0f
            Paint.Align.CENTER -> -w / 2f
            Paint.Align.RIGHT -> -w
        }
        // Le texte est toujours dessiné en remplissage, puis on restaure le mode.
        val prev = p.sk.mode
        p.sk.mode = PaintMode.FILL
        sk.drawString(text, x + dx, y, font, p.sk)
        // Restoring the mode lets a stroke paint be reused for shapes after the text.
        p.sk.mode = prev
    }
}
