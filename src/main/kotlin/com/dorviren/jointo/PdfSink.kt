/*
 * Turns abstract drawing calls (rectangles, ovals, polylines, vector paths, text, images, links,
 * nested transforms) into operators on a PDFBox page content stream. Call begin for each page
 * before any other drawing call, because it binds the stream, page and matrix that every method
 * writes through. Colours arrive as ARGB ints, and color() merges them with the current group
 * alpha, which push multiplies and pop restores from a manual stack. Alpha changes are written as
 * shared ExtGState objects only when the effective value changes. Fonts, decoded images and
 * graphics states are cached per instance, so a document reuses them across pages.
 */
package com.dorviren.jointo

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import org.apache.pdfbox.util.Matrix

/**
 * PdfBox çıkışı — gerçek vektör PDF.
 *
 * Yazı tipleri alt küme olarak gömülür (bulunamazsa Jakarta'ya düşülür). PDF/A
 * istendiyse alfa/yarı saydamlık beyazla karıştırılarak düzleştirilir.
 */
class PdfSink(private val pd: PDDocument, private val pdfA: Boolean) : DocSink {

    /**
     * Unset until begin; any drawing call made before begin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cs: PDPageContentStream
    private lateinit var page: PDPage
    private lateinit var m: Matrix

    /**
     * A fresh content stream starts at full opacity, so the tracked alphas and the push stack are
     * reset here. The font, image and ExtGState caches are kept because they belong to the
     * document.
     */
    fun begin(cs: PDPageContentStream, page: PDPage, m: Matrix) {
        this.cs = cs; this.page = page; this.m = m
        alphaStack.clear(); alpha = 1f; curFillA = 1f; curStrokeA = 1f
    }

    /* ── yazı tipleri (yalnız kullanılanlar gömülür) ──────────────────── */
    private val fonts = HashMap<String, PDType0Font>()
    /**
     * Cached by the requested key. The third argument asks PDFBox to embed only the used glyph
     * subset. A key missing from DocFonts loads the "jakarta:400" bytes under its own key.
     */
    fun font(key: String): PDType0Font = fonts.getOrPut(key) {
        // Depoda yoksa Jakarta'ya düşülür; o da yoksa hata.
        val bytes = DocFonts.bytes(key)
            ?: DocFonts.bytes("jakarta:400")
            ?: error("yazı tipi yok: $key")
        PDType0Font.load(pd, ByteArrayInputStream(bytes), true)
    }

    /* ── alfa ─────────────────────────────────────────────────────────── */
    private val alphaStack = ArrayList<FloatArray>() // [alfa, fill, stroke]
    /**
     * Product of every alpha passed to push that is still open.
     */
    private var alpha = 1f

    /* ── ExtGState önbelleği — her alfa değişiminde yeni nesne üretmek
       dosyayı şişirir. Aynı değer bir kez üretilir, yeniden kullanılır. ── */
    private val gsCache = HashMap<String, PDExtendedGraphicsState>()

    /** Şu içerik akışında etkin dolgu / hat alfaları — gereksiz ExtGState yazımını önler. */
    private var curFillA = 1f
    private var curStrokeA = 1f

    /** Renk + etkin alfayı uygula. PDF/A'da alfa yok — düzleştirme gereği
     *  yarı saydam renk beyazla karıştırılır (alfa durumu sıfırlanır). */
    private fun color(c: Int, stroke: Boolean) {
        // The top byte is the colour's own alpha, scaled by the group alpha; 0x80FF0000 with alpha
        // 1 gives a ≈ 0.502.
        val a = ((c ushr 24) and 0xFF) / 255f * alpha
        var r = ((c shr 16) and 0xFF) / 255f
        var g = ((c shr 8) and 0xFF) / 255f
        var b = (c and 0xFF) / 255f
        if (pdfA || a >= 0.999f) {
            // Düzleştirme gerekiyor: rengi beyaza doğru soluklaştır (α·C) — durum tam opak.
            if (a < 0.999f) {
                // Blends each channel toward white by a: red 0 at a = 0.5 becomes 0.5, and white
                // stays 1.
                r = 1f - (1f - r) * a; g = 1f - (1f - g) * a; b = 1f - (1f - b) * a
            }
            // Under PDF/A setAlpha returns at once, so no transparency state is ever written.
            setAlpha(1f, stroke)
        } else {
            setAlpha(a, stroke)
        }
        if (stroke) cs.setStrokingColor(r, g, b) else cs.setNonStrokingColor(r, g, b)
    }

    /** Etkin dolgu / hat alfasını yalnız **değiştiyse** uygula. İçerik akışı içindeki
     *  etkin alfa [curFillA]/[curStrokeA] ile takip edilir. */
    private fun setAlpha(a: Float, stroke: Boolean) {
        if (pdfA) return
        val cur = if (stroke) curStrokeA else curFillA
        // Differences below 0.002 are ignored, which is finer than the three-decimal cache key.
        if (kotlin.math.abs(cur - a) < 0.002f) return
        // Locale.ROOT keeps a dot decimal, e.g. "F0.500". The S/F prefix keeps stroking and
        // non-stroking states apart.
        val k = (if (stroke) "S" else "F") + "%.3f".format(Locale.ROOT, a)
        val gs = gsCache.getOrPut(k) {
            PDExtendedGraphicsState().also {
                if (stroke) it.strokingAlphaConstant = a else it.nonStrokingAlphaConstant = a
            }
        }
        cs.setGraphicsStateParameters(gs)
        if (stroke) curStrokeA = a else curFillA = a
    }

    private fun roundRect(x: Float, y: Float, w: Float, h: Float, r0: Float) {
        // Radius is capped at half the shorter side: w=10, h=4, r0=5 gives r=2.
        val r = min(r0, min(w, h) / 2)
        // 0.5523 is the usual Bézier factor for approximating a quarter circle.
        val k = 0.5523f * r
        cs.moveTo(x + r, y)
        cs.lineTo(x + w - r, y)
        cs.curveTo(x + w - r + k, y, x + w, y + r - k, x + w, y + r)
        cs.lineTo(x + w, y + h - r)
        cs.curveTo(x + w, y + h - r + k, x + w - r + k, y + h, x + w - r, y + h)
        cs.lineTo(x + r, y + h)
        cs.curveTo(x + r - k, y + h, x, y + h - r + k, x, y + h - r)
        cs.lineTo(x, y + r)
        cs.curveTo(x, y + r - k, x + r - k, y, x + r, y)
        cs.closePath()
    }

    private fun shapeRect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        if (r > 0) roundRect(x, y, w, h, r) else cs.addRect(x, y, w, h)

    /**
     * The path lambda is called once per paint pass because fill() and stroke() each consume the
     * current path. The fill comes first, so the stroke is drawn over it. Cap/join 1 is round, 0
     * is butt/miter.
     */
    private fun paint(fill: Int?, stroke: Int?, sw: Float, dash: Boolean = false, round: Boolean = false, path: () -> Unit) {
        if (fill != null) { color(fill, false); path(); cs.fill() }
        if (stroke != null && sw > 0f) {
            color(stroke, true); cs.setLineWidth(sw)
            if (round) { cs.setLineCapStyle(1); cs.setLineJoinStyle(1) } else { cs.setLineCapStyle(0); cs.setLineJoinStyle(0) }
            // Three units on, two off.
            if (dash) cs.setLineDashPattern(floatArrayOf(3f, 2f), 0f)
            path(); cs.stroke()
            // Resets to solid so later strokes are not dashed.
            if (dash) cs.setLineDashPattern(floatArrayOf(), 0f)
        }
    }

    override fun rect(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float, radius: Float, dash: Boolean) =
        paint(fill, stroke, sw, dash) { shapeRect(x, y, w, h, radius) }

    override fun oval(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float) =
        paint(fill, stroke, sw) {
            // Four quarter-ellipse curves, counterclockwise from the right-most point, using the
            // same factor as roundRect.
            val k = 0.5523f; val rx = w / 2; val ry = h / 2; val cx = x + rx; val cy = y + ry
            cs.moveTo(cx + rx, cy)
            cs.curveTo(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry)
            cs.curveTo(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy)
            cs.curveTo(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry)
            cs.curveTo(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy)
            cs.closePath()
        }

    override fun poly(pts: FloatArray, closed: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean, dash: Boolean) {
        // Needs at least one x,y pair; a trailing odd value is ignored by the loop test.
        if (pts.size < 4) return
        // Open polylines are never filled, only stroked.
        paint(if (closed) fill else null, stroke, sw, dash, round) {
            cs.moveTo(pts[0], pts[1])
            var i = 2
            while (i + 1 < pts.size) { cs.lineTo(pts[i], pts[i + 1]); i += 2 }
            if (closed) cs.closePath()
        }
    }

    override fun text(x: Float, y: Float, s: String, font: String, size: Float, color: Int, skew: Float) {
        // Whitespace-only strings draw nothing and load no font.
        if (s.isBlank()) return
        val f = font(font)
        color(color, false); cs.beginText(); cs.setFont(f, size)
        // The third entry shears glyphs by skew per unit of height; the -1 mirrors the glyph
        // vertical axis.
        cs.setTextMatrix(Matrix(1f, 0f, skew, -1f, x, y))
        cs.showText(s); cs.endText()
    }

    /* ── görseller ────────────────────────────────────────────────────── */
    private val images = HashMap<String, PDImageXObject>()
    private fun xobj(img: DocImg): PDImageXObject =
        images.getOrPut(img.key + if (pdfA) "#a" else "") {
            // JPEG bytes are embedded as-is; other images are decoded and re-encoded losslessly.
            if (img.jpeg) JPEGFactory.createFromByteArray(pd, img.bytes)
            else {
                val bi0: BufferedImage = ImageIO.read(ByteArrayInputStream(img.pngBytes))
                    ?: error("görsel çözülemedi")
                var bi = bi0
                // Pixels are painted over an opaque white RGB canvas, so transparent areas end up
                // white.
                if (pdfA && bi.colorModel.hasAlpha()) { // PDF/A: alfa yok → beyaza düzleştir
                    val o = BufferedImage(bi.width, bi.height, BufferedImage.TYPE_INT_RGB)
                    val g = o.createGraphics(); g.color = Color.WHITE; g.fillRect(0, 0, bi.width, bi.height)
                    g.drawImage(bi, 0, 0, null); g.dispose(); bi = o
                }
                LosslessFactory.createFromImage(pd, bi)
            }
        }

    override fun image(img: DocImg, x: Float, y: Float, w: Float, h: Float, crop: FloatArray) {
        // Any failure while building the XObject is logged, and the image is skipped without
        // touching the stream.
        val xo = runCatching { xobj(img) }.getOrElse { e ->
            System.err.println("Jointo: PDF görseli eklenemedi: $e"); return
        }
        // Karo (x,y,w,h) çizilir; crop=[u0,v0,u1,v1] UV penceresi bu karoya
        // uydurulur, taşan kenarlar kırpılır.
        val cw = max(1e-4f, crop[2] - crop[0]); val ch = max(1e-4f, crop[3] - crop[1])
        // Scales map the whole image so that the UV window fills the tile. For x=100, w=50 and
        // crop u 0.25..0.75, cw=0.5 and fw=100, so fx=75. The full image spans 75..175, and only
        // 100..150 shows.
        val fw = w / cw; val fh = h / ch              // ölçekler
        val fx = x - crop[0] * fw; val fy = y - crop[1] * fh  // UV başlangıcının PDF köşesi
        // restoreGraphicsState reverts the stream's fill alpha, so the tracked value is restored
        // with it.
        val keep = curFillA
        cs.saveGraphicsState()
        if (!pdfA) setAlpha(alpha, false)        // tuval alfasını dolgu alfası olarak
        cs.addRect(x, y, w, h); cs.clip()        // karoya kırp → taşan görünmez
        // An image XObject fills the unit square. This matrix scales it to fw×fh, flips it
        // vertically and shifts it by fh, so the image's v=0 edge lands at fy.
        cs.drawImage(xo, Matrix(fw, 0f, 0f, -fh, fx, fy + fh))
        cs.restoreGraphicsState(); curFillA = keep
    }

    /**
     * Bağlantı notu: tıklanabilir köprü. Kutu [m] ile sayfa koordinatlarına çevrilir.
     */
    override fun link(x: Float, y: Float, w: Float, h: Float, url: String) {
        // The returned array is read as corner coordinates [x0, y0, x1, y1].
        val r = PdfExport.userRect(m, floatArrayOf(x, y, w, h))
        val a = PDAnnotationLink().apply {
            rectangle = PDRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1])
            // kenarlık çizilmez
            borderStyle = PDBorderStyleDictionary().apply { width = 0f }
            action = PDActionURI().apply { uri = url }
            // Sets the annotation's Print flag.
            isPrinted = true
        }
        page.annotations.add(a)
    }

    /* ── kaydırma + dönüş + kırpma ────────────────────────────────────── */
    override fun push(alpha: Float, rot: Float, cx: Float, cy: Float, clip: FloatArray?) {
        cs.saveGraphicsState()
        // gerçek kaydı-kurtarma alfa/renk durumunu da kapsar → yığını elle kaydet/yükle.
        alphaStack.add(floatArrayOf(this.alpha, curFillA, curStrokeA))
        // Group alphas multiply: two nested pushes of 0.5 give 0.25.
        this.alpha *= alpha
        if (rot != 0f) {
            // Translate, rotate and translate back rotates about (cx, cy) rather than the origin.
            cs.transform(Matrix.getTranslateInstance(cx, cy))
            cs.transform(Matrix.getRotateInstance(Math.toRadians(rot.toDouble()), 0f, 0f))
            cs.transform(Matrix.getTranslateInstance(-cx, -cy))
        }
        // An optional fifth element is the clip's corner radius.
        if (clip != null) { shapeRect(clip[0], clip[1], clip[2], clip[3], clip.getOrElse(4) { 0f }); cs.clip() }
    }

    override fun pop() {
        cs.restoreGraphicsState()
        // A pop without a matching push falls back to fully opaque values.
        val st = alphaStack.removeLastOrNull() ?: floatArrayOf(1f, 1f, 1f)
        alpha = st[0]; curFillA = st[1]; curStrokeA = st[2]
    }

    /* ── vektör yol (ikon/şekil hattı) ──────────────────────────────────── */
    override fun path(d: FloatArray, evenOdd: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean, dash: FloatArray?) {
        if (d.isEmpty()) return
        // Fill and stroke each rebuild the path, since painting consumes it.
        if (fill != null) {
            color(fill, false); buildPath(d)
            if (evenOdd) cs.fillEvenOdd() else cs.fill()
        }
        if (stroke != null && sw > 0f) {
            color(stroke, true); cs.setLineWidth(sw)
            if (round) { cs.setLineCapStyle(1); cs.setLineJoinStyle(1) } else { cs.setLineCapStyle(0); cs.setLineJoinStyle(0) }
            // Only a non-empty array dashes the stroke; it is reset to solid afterwards.
            if (dash != null && dash.isNotEmpty()) cs.setLineDashPattern(dash, 0f)
            buildPath(d); cs.stroke()
            if (dash != null && dash.isNotEmpty()) cs.setLineDashPattern(floatArrayOf(), 0f)
        }
    }

    /** d komutlarını içerik akışına yaz (M/L/Q→kübik/C/Z). */
    private fun buildPath(d: FloatArray) {
        var i = 0; var cx = 0f; var cy = 0f
        // Opcodes are stored as floats. 0 = move x,y; 1 = line x,y; 2 = quadratic qx,qy,x,y; 3 =
        // cubic with six values; anything else closes the path and consumes one value. cx/cy track
        // the current point for the quadratic conversion.
        while (i < d.size) when (d[i].toInt()) {
            0 -> { cs.moveTo(d[i + 1], d[i + 2]); cx = d[i + 1]; cy = d[i + 2]; i += 3 }
            1 -> { cs.lineTo(d[i + 1], d[i + 2]); cx = d[i + 1]; cy = d[i + 2]; i += 3 }
            2 -> { // kuadratik → kübik
                val qx = d[i + 1]; val qy = d[i + 2]; val x = d[i + 3]; val y = d[i + 4]
                // Each cubic control point lies two-thirds of the way to the quadratic control.
                // From (0,0) via (3,0) to (3,3), this gives (2,0) and (3,2).
                cs.curveTo(cx + 2f / 3f * (qx - cx), cy + 2f / 3f * (qy - cy),
                    x + 2f / 3f * (qx - x), y + 2f / 3f * (qy - y), x, y)
                cx = x; cy = y; i += 5
            }
            3 -> { cs.curveTo(d[i + 1], d[i + 2], d[i + 3], d[i + 4], d[i + 5], d[i + 6]); cx = d[i + 5]; cy = d[i + 6]; i += 7 }
            else -> { cs.closePath(); i += 1 }
        }
    }
}
