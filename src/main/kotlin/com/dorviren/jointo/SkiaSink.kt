/*
 * Implements the DocSink drawing calls on a Skia Canvas, multiplying every document coordinate,
 * stroke width, dash length and corner radius by scale. Each shape call builds fresh Paints
 * through paint() and draws the fill first, then the stroke only when a stroke colour and a
 * positive width are both given. push and pop must come in pairs: push saves exactly once, as a
 * plain save or an alpha layer, before it applies rotation and clip, so the single restore in pop
 * undoes all of it. Links draw nothing, and custom runs only the Skia callback.
 */
package com.dorviren.jointo

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ClipMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.PathFillMode
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * [DocSink] → Skia [Canvas]. [scale]: nokta → piksel. Şeffaflık saveLayer
 * alfa, dönüş canvas döndürme. Bağlantı kaydedilmez.
 */
class SkiaSink(val c: Canvas, val scale: Float) : DocSink {
    /**
     * Fill paints ignore sw, round and dash. The stroke width scales with the document, so sw 1 at
     * scale 2 gives a 2-pixel line, and the dash pattern is 3 points on, 2 points off.
     */
    private fun paint(color: Int, fill: Boolean, sw: Float = 0f,
                      round: Boolean = false, dash: Boolean = false): Paint = Paint().apply {
        this.color = color; isAntiAlias = true
        mode = if (fill) PaintMode.FILL else PaintMode.STROKE
        if (!fill) {
            strokeWidth = sw * scale
            strokeCap = if (round) PaintStrokeCap.ROUND else PaintStrokeCap.BUTT
            strokeJoin = if (round) PaintStrokeJoin.ROUND else PaintStrokeJoin.MITER
            if (dash) pathEffect = PathEffect.makeDash(floatArrayOf(3f * scale, 2f * scale), 0f)
        }
    }

    /**
     * Converts a point-space box to pixels; for example, (10, 20, 30, 40) at scale 2 becomes left
     * 20, top 40, width 60, height 80.
     */
    private fun R(x: Float, y: Float, w: Float, h: Float) =
        Rect.makeXYWH(x * scale, y * scale, w * scale, h * scale)

    override fun rect(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?,
                      sw: Float, radius: Float, dash: Boolean) {
        // A rounded rect is built only when the radius is positive, and the radius is scaled like
        // the box.
        val r = R(x, y, w, h).let {
            if (radius > 0f) RRect.makeXYWH(it.left, it.top, it.width, it.height, radius * scale) else null
        }
        if (r != null) {
            fill?.let { c.drawRRect(r, paint(it, true)) }
            if (stroke != null && sw > 0) c.drawRRect(r, paint(stroke, false, sw, dash = dash))
        } else {
            val rc = R(x, y, w, h)
            fill?.let { c.drawRect(rc, paint(it, true)) }
            if (stroke != null && sw > 0) c.drawRect(rc, paint(stroke, false, sw, dash = dash))
        }
    }

    override fun oval(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float) {
        val r = R(x, y, w, h)
        fill?.let { c.drawOval(r, paint(it, true)) }
        if (stroke != null && sw > 0) c.drawOval(r, paint(stroke, false, sw))
    }

    override fun poly(pts: FloatArray, closed: Boolean, fill: Int?, stroke: Int?,
                      sw: Float, round: Boolean, dash: Boolean) {
        // Fewer than two points (four floats) draws nothing, and the loop skips a trailing odd
        // float.
        if (pts.size < 4) return
        val p = org.jetbrains.skia.Path().moveTo(pts[0] * scale, pts[1] * scale)
        var i = 2; while (i + 1 < pts.size) { p.lineTo(pts[i] * scale, pts[i + 1] * scale); i += 2 }
        if (closed) p.closePath()
        fill?.let { c.drawPath(p, paint(it, true)) }
        if (stroke != null && sw > 0) c.drawPath(p, paint(stroke, false, sw, round, dash))
    }

    override fun text(x: Float, y: Float, s: String, font: String, size: Float, color: Int, skew: Float) {
        val f = DocFonts.font(font, size * scale)
        val old = f.skewX
        f.skewX = -skew   // eğiklik yalnız bu çizim için; sonra eski değer geri konur
        c.drawString(s, x * scale, y * scale, f, paint(color, true))
        f.skewX = old
    }

    override fun image(img: DocImg, x: Float, y: Float, w: Float, h: Float, crop: FloatArray) {
        val skimg = img.sk
        // crop holds left, top, right and bottom as fractions of the source image; crop 0, 0, 0.5,
        // 1 on a 200×100 image takes the left 100×100 half.
        val src = Rect.makeLTRB(crop[0] * skimg.width, crop[1] * skimg.height,
                                crop[2] * skimg.width, crop[3] * skimg.height)
        c.save()
        // The clip keeps the image inside its box, and the save/restore around it stops that clip
        // from affecting later draws.
        c.clipRect(R(x, y, w, h), ClipMode.INTERSECT, true)
        c.drawImageRect(skimg, src, R(x, y, w, h), SamplingMode.LINEAR, Paint().apply { isAntiAlias = true }, false)
        c.restore()
    }

    override fun link(x: Float, y: Float, w: Float, h: Float, url: String) {} // bağlantı çizilmez

    override fun push(alpha: Float, rot: Float, cx: Float, cy: Float, clip: FloatArray?) {
        // The alpha maps to 0..255 with truncation, so 0.5 gives 127. The layer applies that
        // opacity to the whole group at once rather than to each shape.
        if (alpha < 1f) c.saveLayer(null, Paint().apply { this.alpha = (alpha * 255).toInt().coerceIn(0, 255) })
        else c.save()
        // Rotates about (cx, cy) in pixels by moving that pivot to the origin, rotating by rot
        // degrees and moving it back.
        if (rot != 0f) { c.translate(cx * scale, cy * scale); c.rotate(rot); c.translate(-cx * scale, -cy * scale) }
        if (clip != null) {
            val r = R(clip[0], clip[1], clip[2], clip[3])
            // clip is x, y, w, h with an optional fifth radius; a missing or zero radius gives a
            // plain rectangle clip.
            if (clip.size > 4 && clip[4] > 0f)
                c.clipRRect(RRect.makeXYWH(r.left, r.top, r.width, r.height, clip[4] * scale), ClipMode.INTERSECT, true)
            else c.clipRect(r, ClipMode.INTERSECT, true)
        }
    }

    override fun pop() {
        c.restore()
    }

    override fun path(d: FloatArray, evenOdd: Boolean, fill: Int?, stroke: Int?,
                      sw: Float, round: Boolean, dash: FloatArray?) {
        val p = DocPaths.skia(d, scale)
        // Even-odd filling lets inner subpaths cut holes in outer ones.
        if (evenOdd) p.fillMode = PathFillMode.EVEN_ODD
        fill?.let { c.drawPath(p, paint(it, true)) }
        if (stroke != null && sw > 0) c.drawPath(p, paint(stroke, false, sw, round).apply {
            // Dash lengths are given in points and scaled here; a null or empty array leaves the
            // stroke solid.
            if (dash != null && dash.isNotEmpty())
                pathEffect = PathEffect.makeDash(FloatArray(dash.size) { dash[it] * scale }, 0f)
        })
    }

    /**
     * Skia tarafı çizilir; hata olursa yazdırılır ve canvas durumu geri yüklenir.
     */
    override fun custom(x: Float, y: Float, w: Float, h: Float,
                        skia: (Canvas, Float) -> Unit, vector: (DocSink) -> Unit) {
        // restoreToCount with the saved count unwinds any saves the callback left open, even when
        // it throws.
        val n = c.save()
        try { skia(c, scale) } catch (t: Throwable) { System.err.println("Jointo: özel çizim: $t") }
        c.restoreToCount(n)
    }
}
