/*
 * Moves the comment layer between the app's annotation model and real PDF annotations, and reads
 * or flattens annotations that a PDF already holds. The draw routine holds the one set of
 * geometry: emit sends it to Skia on screen and to non-PDF sinks, and appearance reuses it to
 * build each annotation's /AP /N stream. For PDF output, emit skips the drawing and write calls
 * add once per DocAnnot instead. add converts millimetre boxes to points, pads the bounding box
 * and maps it through the page matrix m, then fills in the matching PDFBox annotation type.
 * existing opens each source PDF once and lists its annotations in millimetre display space, and
 * flatten paints appearance streams into the page content and removes most annotations.
 */
package com.dorviren.jointo

import java.io.File
import java.util.Locale
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import org.apache.pdfbox.util.Matrix
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/**
 * Yorum katmanının PDF'e yazımı ve okunması.
 *
 * Yazma — Jointo yorumları PDF anotasyonu olarak, kendi görünüm akışıyla
 * (/AP /N) yazılır.
 *
 * Okuma — dış PDF'lerin kendi anotasyonları okunur ve listelenir.
 */
object PdfAnnots {

    // ── Okurken atlanan anotasyon türleri (form alanı, bağlantı, açılır pencere) ──
    private val SKIP = setOf("Widget", "Link", "Popup")

    /** Aynı RGB, yeni saydamlık. */
    private fun withAlpha(c: Int, alpha: Int) = (c and 0xFFFFFF) or (alpha shl 24)

    // ── Tarih biçimi ────────────────────────────────────────────────────
    fun dateText(ms: Long, lang: String = I18n.lang.code): String = runCatching {
        // The epoch milliseconds become a local date in the system default zone, and its ISO text
        // goes to DocDates.display; any exception turns the whole result into an empty string.
        val d = java.time.Instant.ofEpochMilli(ms)
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate().toString()
        DocDates.display(d, lang)
    }.getOrDefault("")

    /** Metni verilen genişliğe göre satırlara böler. */
    fun wrap(s: String, key: String, size: Float, maxW: Float): List<String> {
        // Greedy word wrap: each word is added to the current line while the joined text measures
        // no wider than maxW under DocFonts.width, and otherwise the line is emitted and the word
        // starts a new one.
        val out = mutableListOf<String>()
        // Each newline-separated paragraph wraps on its own, so hard breaks survive and an empty
        // paragraph becomes an empty line.
        for (para in s.split('\n')) {
            var line = ""
            for (word in para.split(' ')) {
                val t = if (line.isEmpty()) word else "$line $word"
                // The first word of a line is accepted even when it alone is wider than maxW, so
                // an overlong word overflows its line and is never split.
                if (DocFonts.width(key, size, t) <= maxW || line.isEmpty()) line = t
                else { out += line; line = word }
            }
            // The last partial line is always emitted, so every paragraph yields at least one
            // line.
            out += line
        }
        // Example: if "one two" is wider than maxW but "one" fits, the paragraph "one two" returns
        // ["one", "two"].
        return out
    }

    // ── Ortak çizim (ekran satıcısı ve PDF içeriği paylaşır) ────────────

    /**
     * Bir yorumu satıcıya özel çizim olarak ekler. Ekranda Skia tuvaline
     * çizilir (vurgu çarpımlı karıştırmayla); PDF satıcısı dışındaki
     * satıcılarda [draw] kullanılır.
     */
    fun emit(e: DocAnnot, s: DocSink, x: Float, y: Float, w: Float, h: Float,
             editor: Boolean) {
        // The first lambda draws on screen with a Skia canvas c and scale k, and the label D2 lets
        // the highlight branch return early. The second lambda serves other sinks and skips
        // PdfSink, because write emits that comment as a separate annotation.
        s.custom(x, y, w, h, D2@{ c, k ->
            if (e.kind == AnnotKind.HIGHLIGHT) {
                // Saydamlık yorumun opaklığından gelir.
                val ink = e.opacity.coerceIn(0.1f, 1f)
                // Multiply blending darkens the text under the highlight instead of covering it.
                val hp = Paint().apply {
                    color = withAlpha(e.color, (ink * 255 * 0.85f).toInt())
                    blendMode = org.jetbrains.skia.BlendMode.MULTIPLY
                    isAntiAlias = true
                }
                // Each quad is [x, y, w, h] as fractions of the comment box; the result is
                // multiplied by k to get canvas pixels.
                e.quads.forEach {
                    c.drawRect(Rect.makeXYWH((x + it[0] * w) * k, (y + it[1] * h) * k,
                        it[2] * w * k, it[3] * h * k), hp)
                }
                return@D2
            }
            // Every kind except highlight goes through the shared draw routine on a SkiaSink, so
            // the screen matches the PDF appearance.
            draw(e, SkiaSink(c, k), x, y, w, h)
        }, { sk ->
            // PDF çıktısında yorum ayrı bir anotasyon olarak yazılır.
            if (sk !is PdfSink) draw(e, sk, x, y, w, h)
        })
    }

    /** Bir yorumu verilen satıcıya x, y, w, h kutusunda çizer. */
    fun draw(e: DocAnnot, s: DocSink, x: Float, y: Float, w: Float, h: Float) {
        // The colour is forced to full alpha; each kind then adds its own translucency with
        // withAlpha.
        val col = e.color or 0xFF000000.toInt()
        when (e.kind) {
            // Highlights fill each quad at alpha 128.
            AnnotKind.HIGHLIGHT -> e.quads.forEach {
                s.rect(x + it[0] * w, y + it[1] * h, it[2] * w, it[3] * h,
                    withAlpha(col, 128), null, 0f)
            }
            // The underline bar sits at 90% of the quad height, and its thickness is 7.5% of that
            // height with a floor of 0.7. A quad 10 high gives a bar at +9 that is 0.75 thick.
            AnnotKind.UNDERLINE -> e.quads.forEach {
                val yy = y + it[1] * h + it[3] * h * 0.9f
                s.rect(x + it[0] * w, yy, it[2] * w,
                    max(0.7f, it[3] * h * 0.075f), col, null, 0f)
            }
            // Same bar as the underline, but placed at 52% of the quad height so it crosses the
            // middle of the text.
            AnnotKind.STRIKE -> e.quads.forEach {
                val yy = y + it[1] * h + it[3] * h * 0.52f
                s.rect(x + it[0] * w, yy, it[2] * w,
                    max(0.7f, it[3] * h * 0.075f), col, null, 0f)
            }
            // The bubble uses the top 80% of the box and the tail reaches the bottom edge; the
            // corner radius is 18% of the shorter side.
            AnnotKind.NOTE -> {
                // Not balonu: yuvarlak köşeli kutu + küçük kuyruk + üç satır.
                val bw = w; val bh = h * 0.8f
                // A 0.6-wide stroke at alpha 102 outlines the bubble.
                s.rect(x, y, bw, bh, col, withAlpha(0xFF000000.toInt(), 102),
                    0.6f, min(bw, bh) * 0.18f)
                // Balon kuyruğu (kapalı üçgen).
                s.poly(floatArrayOf(x + bw * 0.22f, y + bh - 0.4f,
                    x + bw * 0.22f, y + h, x + bw * 0.5f, y + bh - 0.4f),
                    true, col, null, 0f)
                // The three text bars sit at 25%, 45% and 65% of the bubble height; the last is
                // 40% of the width and the others 60%.
                for (i in 0..2) {
                    val ty = y + bh * (0.25f + i * 0.2f)
                    val tw = bw * (if (i == 2) 0.4f else 0.6f)
                    s.rect(x + bw * 0.2f, ty, tw, max(0.5f, bh * 0.08f), 0xFF5A4A10.toInt(), null, 0f)
                }
            }
            // Each stroke is a flat list of normalized x, y pairs. Fewer than four values means
            // fewer than two points, so that stroke is skipped.
            AnnotKind.INK -> e.strokes.forEach { st ->
                if (st.size < 4) return@forEach
                // Even indices are x values scaled by w; odd indices are y values scaled by h.
                s.poly(FloatArray(st.size) { i -> if (i % 2 == 0) x + st[i] * w else y + st[i] * h },
                    false, null, col, e.width, true)
            }
            // The box is inset by half the stroke width so the stroke stays inside it, and the
            // size never drops below 0.5. With w = 20 and width 2, the rectangle starts at x + 1
            // and is 18 wide.
            AnnotKind.RECT -> s.rect(x + e.width / 2, y + e.width / 2, max(0.5f, w - e.width), max(0.5f, h - e.width),
                e.fill, col, e.width)
            AnnotKind.ELLIPSE -> s.oval(x + e.width / 2, y + e.width / 2, max(0.5f, w - e.width), max(0.5f, h - e.width),
                e.fill, col, e.width)
            AnnotKind.LINE, AnnotKind.ARROW -> {
                // With fewer than four points the line runs from the top-left to the bottom-right
                // of the box.
                val p = if (e.pts.size >= 4) e.pts else floatArrayOf(0f, 0f, 1f, 1f)
                val x1 = x + p[0] * w; val y1 = y + p[1] * h
                val x2 = x + p[2] * w; val y2 = y + p[3] * h
                s.poly(floatArrayOf(x1, y1, x2, y2), false, null, col, e.width, true)
                if (e.kind == AnnotKind.ARROW) arrowHead(s, x1, y1, x2, y2, e.width, col)
            }
            AnnotKind.TEXTBOX, AnnotKind.CALLOUT -> {
                // pts[0..1] is the callout anchor in box fractions.
                if (e.kind == AnnotKind.CALLOUT && e.pts.size >= 2) {
                    val ax = x + e.pts[0] * w; val ay = y + e.pts[1] * h
                    // The leader starts on the box edge nearest the anchor. An anchor left or
                    // right of the box uses that side at mid-height; an anchor horizontally within
                    // the box uses the top or bottom edge at mid-width. For a box at (0,0) of size
                    // 100×50 with anchor (150,10), the start is (100,25).
                    val sx = if (ax < x) x else if (ax > x + w) x + w else x + w / 2
                    val sy = if (ax >= x && ax <= x + w) (if (ay < y) y else y + h) else y + h / 2
                    s.poly(floatArrayOf(sx, sy, ax, ay), false, null, col, max(0.8f, e.width), true)
                    arrowHead(s, sx, sy, ax, ay, max(0.8f, e.width), col)
                }
                // An unset fill becomes opaque white; the border is drawn only when width is
                // positive.
                s.rect(x, y, w, h, e.fill ?: 0xFFFFFFFF.toInt(),
                    if (e.width > 0f) col else null, e.width)
                val fk = "jakarta:500"
                val padP = 4f
                // The text is sanitized for the fixed font key, then wrapped to the box width
                // minus 4 units of padding on each side.
                val lines = wrap(DocFonts.sanitize(fk, e.text), fk, e.fontSize, w - 2 * padP)
                // The first baseline is the top padding plus the font's ascent at this size.
                var by = y + padP + e.fontSize * DocFonts.ascent(fk)
                for (ln in lines) {
                    // Lines stop once the baseline falls more than one font size below the box
                    // bottom. Lines above that point are drawn, even if they overflow slightly.
                    if (by > y + h + e.fontSize) break
                    s.text(x + padP, by, ln, fk, e.fontSize, col)
                    by += e.fontSize * 1.25f
                }
            }
            // The stamp has an outer frame with a 2-wide stroke inset by half its width, and an
            // inner hairline frame inset 4 units.
            AnnotKind.STAMP -> {
                val sw = 2f
                s.rect(x + sw / 2, y + sw / 2, w - sw, h - sw, withAlpha(col, 20), col, sw, 4f)
                s.rect(x + sw * 2, y + sw * 2, w - sw * 4, h - sw * 4, null, withAlpha(col, 153), 0.6f, 2.5f)
                val fk = "jakarta:800"
                val t = DocFonts.sanitize(fk, e.text)
                val dateTxt = if (e.stampDate) DocFonts.sanitize("jakarta:600", dateText(e.created)) else ""
                val avail = w - 10f
                // The title size starts at 55% of the height, or 42% when a date line is present,
                // and is capped at 22.
                val sz0 = min(if (dateTxt.isEmpty()) h * 0.55f else h * 0.42f, 22f)
                val w0 = DocFonts.width(fk, sz0, t)
                // If the text is wider than w - 10, the size shrinks in proportion. Example: h =
                // 30 with no date gives 16.5; text 120 wide at that size with w = 100 gives 16.5 ×
                // 90 / 120 = 12.375.
                val sz = if (w0 > avail && w0 > 0f) sz0 * avail / w0 else sz0
                // Without a date the title is vertically centred (0.36 × size approximates half
                // the cap height); with a date its baseline is at mid-height.
                val ty = if (dateTxt.isEmpty()) y + h / 2 + sz * 0.36f else y + h * 0.5f
                // The title is centred horizontally by measuring it again at the final size.
                s.text(x + w / 2 - DocFonts.width(fk, sz, t) / 2, ty, t, fk, sz, col)
                if (dateTxt.isNotEmpty()) {
                    // The date is half the title size, at most 9, with its baseline at 82% of the
                    // box height.
                    val ds = min(sz * 0.5f, 9f)
                    s.text(x + w / 2 - DocFonts.width("jakarta:600", ds, dateTxt) / 2,
                        y + h * 0.82f, dateTxt, "jakarta:600", ds, col)
                }
            }
        }
    }

    /**
     * Draws an open V at (x2, y2) pointing along the line from (x1, y1).
     */
    private fun arrowHead(s: DocSink, x1: Float, y1: Float, x2: Float, y2: Float, sw: Float, col: Int) {
        val ang = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
        // The barb length grows with the stroke width but is at least 6.
        val len = max(6f, sw * 4.5f)
        // Each barb end lies len back from the tip, turned by da radians from the line direction.
        fun pt(da: Double) = floatArrayOf(x2 - (len * cos(ang + da)).toFloat(), y2 - (len * sin(ang + da)).toFloat())
        // ±0.42 rad splits the head symmetrically about the shaft.
        val a = pt(-0.42); val b = pt(0.42)
        // The head is drawn as the open polyline barb, tip, barb with the same stroke.
        s.poly(floatArrayOf(a[0], a[1], x2, y2, b[0], b[1]), false, null, col, sw, true)
    }

    // ── PDF anotasyonu yazımı ───────────────────────────────────────────

    private fun rgb(c: Int): PDColor = PDColor(
        floatArrayOf(((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f),
        PDDeviceRGB.INSTANCE)

    /**
     * The Calendar uses the default zone and locale and holds the given instant.
     */
    private fun cal(ms: Long): java.util.Calendar = java.util.Calendar.getInstance().apply { timeInMillis = ms }

    /** Sayfadaki yorumları PDF anotasyonu olarak ekler. [sink] verilmezse
     *  yeni bir PdfSink kullanılır. */
    fun write(pd: PDDocument, page: PDPage, m: Matrix, dp: DocPage, sink: PdfSink? = null) {
        // Only DocAnnot elements of the page are written; a page without any is left untouched.
        val list = dp.elements.filterIsInstance<DocAnnot>()
        if (list.isEmpty()) return
        // Mevcut anotasyonlar korunur; sayfaya kendi /Annots dizisi verilir.
        val own = COSArray().also { arr ->
            page.cosObject.getCOSArray(COSName.ANNOTS)?.forEach { arr.add(it) }
        }
        // The page gets a new /Annots array holding the old entries, and add appends to it.
        page.cosObject.setItem(COSName.ANNOTS, own)
        // One sink serves all annotations on the page; a caller may pass its own sink to share
        // state across pages.
        val ps = sink ?: PdfSink(pd, false)
        // A failure in one annotation is logged and skipped, so the rest of the page is still
        // written.
        for (e in list) runCatching { add(pd, page, m, e, ps) }.onFailure {
            System.err.println("Jointo: yorum yazılamadı (${e.kind.key}): $it")
        }
    }

    private fun add(pd: PDDocument, page: PDPage, m: Matrix, e: DocAnnot, sink: PdfSink) {
        // 72 / 25.4 points per millimetre, so 10 mm becomes about 28.35 pt.
        val ppu = 2.8346457f   // mm → pt
        val X = e.x * ppu; val Y = e.y * ppu; val W = e.w * ppu; val H = e.h * ppu
        // Sınır kutusu (çizgi kalınlığı ve ok ucu payıyla birlikte).
        var bx0 = X; var by0 = Y; var bx1 = X + W; var by1 = Y + H
        // The callout anchor may lie outside the box, so the bounds grow to include it with a 6 pt
        // margin for the arrow head.
        if (e.kind == AnnotKind.CALLOUT && e.pts.size >= 2) {
            val ax = X + e.pts[0] * W; val ay = Y + e.pts[1] * H
            bx0 = min(bx0, ax - 6); by0 = min(by0, ay - 6); bx1 = max(bx1, ax + 6); by1 = max(by1, ay + 6)
        }
        // Padding keeps strokes and arrow heads inside the Rect: stroke width for strokes and
        // shapes, at least 6 pt or 5× width for lines, 1 pt for stamps, and none for text markup
        // and notes.
        val pad = when (e.kind) {
            AnnotKind.INK, AnnotKind.RECT, AnnotKind.ELLIPSE, AnnotKind.TEXTBOX, AnnotKind.CALLOUT -> e.width
            AnnotKind.LINE, AnnotKind.ARROW -> max(6f, e.width * 5f)
            AnnotKind.STAMP -> 1f
            else -> 0f
        }
        bx0 -= pad; by0 -= pad; bx1 += pad; by1 += pad
        // The padded box, still in pre-transform coordinates, is mapped through m; userRect
        // returns the corners as x0, y0, x1, y1.
        val r = PdfExport.userRect(m, floatArrayOf(bx0, by0, bx1 - bx0, by1 - by0))
        val rect = PDRectangle(r[0], r[1], r[2] - r[0], r[3] - r[1])

        val ann: PDAnnotationMarkup = when (e.kind) {
            AnnotKind.HIGHLIGHT, AnnotKind.UNDERLINE, AnnotKind.STRIKE -> {
                val markup: PDAnnotationTextMarkup = when (e.kind) {
                    AnnotKind.HIGHLIGHT -> PDAnnotationHighlight()
                    AnnotKind.UNDERLINE -> PDAnnotationUnderline()
                    else -> PDAnnotationStrikeout()
                }
                // QuadPoints: SOL ÜST, SAĞ ÜST, SOL ALT, SAĞ ALT.
                markup.quadPoints = e.quads.flatMap {
                    // Each quad is scaled into the comment box, and its four corners are mapped
                    // through m, giving 8 floats per quad.
                    val xx = X + it[0] * W; val yy = Y + it[1] * H
                    val ww = it[2] * W; val hh = it[3] * H
                    (addU(m, xx, yy) + addU(m, xx + ww, yy) + addU(m, xx, yy + hh) + addU(m, xx + ww, yy + hh)).toList()
                }.toFloatArray()
                markup
            }
            AnnotKind.NOTE -> PDAnnotationText().apply {
                // The text annotation uses the icon name "Comment" and starts closed.
                name = "Comment"; setOpen(false)
            }
            AnnotKind.INK -> PDAnnotationInk().apply {
                // Each stroke becomes one InkList path of user-space x, y pairs; integer division
                // drops an odd trailing value.
                setInkList(Array(e.strokes.size) { i ->
                    val st = e.strokes[i]
                    (0 until st.size / 2).flatMap { k -> addU(m, X + st[2 * k] * W, Y + st[2 * k + 1] * H).toList() }.toFloatArray()
                })
            }
            // The interior colour is set only when a fill exists, so unfilled shapes stay hollow.
            AnnotKind.RECT -> PDAnnotationSquare().apply { e.fill?.let { interiorColor = rgb(it) } }
            AnnotKind.ELLIPSE -> PDAnnotationCircle().apply { e.fill?.let { interiorColor = rgb(it) } }
            AnnotKind.LINE, AnnotKind.ARROW -> PDAnnotationLine().apply {
                val p = if (e.pts.size >= 4) e.pts else floatArrayOf(0f, 0f, 1f, 1f)
                // /L holds the start and end points in user space, with the same default diagonal
                // as draw.
                line = addU(m, X + p[0] * W, Y + p[1] * H) + addU(m, X + p[2] * W, Y + p[3] * H)
                startPointEndingStyle = "None"
                endPointEndingStyle = if (e.kind == AnnotKind.ARROW) "OpenArrow" else "None"
            }
            AnnotKind.TEXTBOX, AnnotKind.CALLOUT -> PDAnnotationFreeText().apply {
                val c = e.color
                // Example: colour 0xFF8000 at size 12 gives "/Helv 12 Tf 1 0.502 0 rg".
                defaultAppearance = "/Helv ${fmtPt(e.fontSize)} Tf ${fmtPt(((c shr 16) and 0xFF) / 255f)} " +
                    "${fmtPt(((c shr 8) and 0xFF) / 255f)} ${fmtPt((c and 0xFF) / 255f)} rg"
                contents = e.text
                // Callout geometry repeats draw's nearest-edge rule in points; /CL lists the
                // anchor first, then the start on the box edge.
                if (e.kind == AnnotKind.CALLOUT && e.pts.size >= 2) {
                    intent = "FreeTextCallout"
                    val ax = X + e.pts[0] * W; val ay = Y + e.pts[1] * H
                    val sx = if (ax < X) X else if (ax > X + W) X + W else X + W / 2
                    val sy = if (ax >= X && ax <= X + W) (if (ay < Y) Y else Y + H) else Y + H / 2
                    callout = addU(m, ax, ay) + addU(m, sx, sy)
                    setLineEndingStyle("OpenArrow")
                    val tr = PdfExport.userRect(m, floatArrayOf(X, Y, W, H))
                    // /RD is the inset of the text box from the expanded Rect on each side, so the
                    // text stays in the box while the Rect also covers the anchor.
                    setRectDifferences(tr[0] - r[0], tr[1] - r[1], r[2] - tr[2], r[3] - tr[3])
                }
            }
            AnnotKind.STAMP -> PDAnnotationRubberStamp().apply {
                val k = StampKind.byKey(e.stamp)
                // Known stamps use their standard PDF name; custom ones are named "Jointo".
                name = if (k == StampKind.CUSTOM) "Jointo" else k.pdfName
            }
        }
        ann.rectangle = rect
        ann.color = rgb(e.color)
        // Text boxes carry their text as /Contents; stamps join the label and note with a newline
        // and drop blank parts.
        ann.contents = when (e.kind) {
            AnnotKind.TEXTBOX, AnnotKind.CALLOUT -> e.text
            AnnotKind.STAMP -> listOf(e.text, e.contents).filter { it.isNotBlank() }.joinToString("\n")
            else -> e.contents
        }
        // A blank author falls back to DocAnnot.author().
        ann.titlePopup = e.author.ifBlank { DocAnnot.author() }   // → /T (yorum başlığı)
        ann.setCreationDate(cal(e.created))
        ann.setModifiedDate(cal(e.modified))
        // The comment id goes into /NM, which existing reads back as name.
        ann.setAnnotationName(e.id)
        ann.isPrinted = true
        ann.setSubject(e.kind.label)
        // Tam opak değilse sabit saydamlık (/CA) yazılır.
        if (e.opacity < 0.999f) ann.setConstantOpacity(e.opacity)
        // Çizgi, şekil ve metin kutularında kenarlık kalınlığı yazılır.
        if (e.kind in setOf(AnnotKind.INK, AnnotKind.RECT, AnnotKind.ELLIPSE,
                AnnotKind.LINE, AnnotKind.ARROW, AnnotKind.TEXTBOX, AnnotKind.CALLOUT)) {
            // The border width is e.width for every kind in this set.
            ann.setBorderStyle(PDBorderStyleDictionary().also {
                it.width = if (e.kind == AnnotKind.TEXTBOX || e.kind == AnnotKind.CALLOUT) e.width else e.width
            })
        }
        // The appearance gets the padded box as its BBox and the unpadded box as the drawing area.
        ann.setAppearance(appearance(pd, m, e, sink, bx0, by0,
            bx1 - bx0, by1 - by0, X, Y, W, H))
        // The page link must be set before the annotation goes into the page list.
        ann.page = page
        page.annotations.add(ann)

        // Not simgesine bağlı, kapalı bir açılır pencere eklenir.
        if (e.kind == AnnotKind.NOTE) {
            // The popup rect sits 4 pt to the right of the note and is 200×120 pt, mapped through
            // m like the note.
            val pr = PdfExport.userRect(m, floatArrayOf(X + W + 4f, Y, 200f, 120f))
            val pop = PDAnnotationPopup().also { p ->
                p.rectangle = PDRectangle(pr[0], pr[1], pr[2] - pr[0], pr[3] - pr[1])
                p.setOpen(false)
                // Parent and popup links point both ways; the popup is also added to the page as
                // its own annotation.
                p.setParent(ann)
                p.setPage(page)
            }
            ann.setPopup(pop)
            page.annotations.add(pop)
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot; trailing zeros and then a bare point are trimmed,
     * so 12 gives "12" and 0.5 gives "0.5".
     */
    private fun fmtPt(v: Float): String =
        String.format(Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.')

    /** Yorumun normal görünüm akışını (/AP /N) kurar. */
    private fun appearance(pd: PDDocument, m: Matrix, e: DocAnnot, sink: PdfSink,
                           bx: Float, by: Float, bw: Float, bh: Float,
                           X: Float, Y: Float, W: Float, H: Float): PDAppearanceDictionary {
        // The BBox is the padded box at the origin; a floor of 0.1 keeps it from being empty.
        val ap = PDAppearanceStream(pd).apply {
            setBBox(PDRectangle(0f, 0f, max(bw, 0.1f), max(bh, 0.1f)))
            // The matrix carries m's rotation and scale with y negated and no translation, because
            // the viewer then fits the transformed BBox onto Rect.
            resources = PDResources()
            // Sayfa matrisinin dönme/ölçek kısmı, y ekseni ters çevrilerek.
            setMatrix(AffineTransform(m.scaleX.toDouble(),
                m.shearY.toDouble(), -m.shearX.toDouble(), -m.scaleY.toDouble(),
                0.0, 0.0))
        }
        // The stream is closed by use before it is attached to the dictionary.
        PDPageContentStream(pd, ap).use { cs ->
            // Akış y-aşağı, kökeni sınır kutusunun sol-üstü olacak şekilde çizilir.
            cs.transform(Matrix(1f, 0f, 0f, -1f, -bx, by + bh))
            if (e.kind == AnnotKind.HIGHLIGHT) {
                // Vurgu = çarpımlı karıştırma + opaklık kadar saydamlık.
                val egs = PDExtendedGraphicsState().apply {
                    // Multiply plus a fill alpha of opacity clamped to 0.1..1 matches the screen
                    // look, without the screen's extra 0.85 factor.
                    setBlendMode(BlendMode.MULTIPLY)
                    nonStrokingAlphaConstant = e.opacity.coerceIn(0.1f, 1f)
                }
                cs.setGraphicsStateParameters(egs)
                val c = e.color
                cs.setNonStrokingColor(((c shr 16) and 0xFF) / 255f,
                    ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f)
                // All quads go into one path and are filled together.
                e.quads.forEach { q ->
                    cs.addRect(X + q[0] * W, Y + q[1] * H, q[2] * W, q[3] * H)
                }
                cs.fill()
            } else {
                // A blank page and identity matrix make draw's coordinates pass straight into this
                // stream; push and pop bracket the sink's state around it.
                sink.begin(cs, PDPage(), Matrix())
                sink.push()
                draw(e, sink, X, Y, W, H)
                sink.pop()
            }
        }
        return PDAppearanceDictionary().apply { setNormalAppearance(ap) }
    }

    // ── PDF'ten yorumları okuma ─────────────────────────────────────────

    /** PDF'de zaten bulunan bir anotasyonun özeti. */
    class Existing(val page: Int, val subtype: String, val contents: String,
                   val author: String, val date: String,
                   val rect: FloatArray,   // x, y, w, h (mm), görünen sayfa düzeninde
                   val name: String)       // anotasyon /NM

    /**
     * Pages are grouped by source index so each PDF file is opened once; the result uses document
     * page indices.
     */
    fun existing(doc: DocProject): List<Existing> {
        val out = mutableListOf<Existing>()
        for ((src, pages) in doc.pages.withIndex()
            .filter { it.value.isPdf }.groupBy { it.value.pdfSrc }) {
            // A source index with no path, or a path that is not a file, is skipped.
            val f = File(doc.sources.getOrNull(src) ?: continue).takeIf { it.isFile } ?: continue
            runCatching {
                // A failure to load or read a file is logged and ends only that file; entries
                // already found are kept.
                Loader.loadPDF(f).use { pd ->
                    for ((di, dp) in pages) {
                        val pidx = dp.pdfIndex
                        // A page index outside the loaded PDF is ignored.
                        if (pidx !in 0..<pd.numberOfPages) continue
                        val pg = pd.getPage(pidx)
                        for (an in pg.annotations) {
                            // Form fields, links, popups and hidden annotations are not listed;
                            // neither are annotations without a Rect.
                            if (an.subtype in SKIP || an.isHidden) continue
                            val r = an.rectangle ?: continue
                            // The author comes from /T for markup annotations only; others get an
                            // empty string.
                            out += Existing(di, an.subtype, an.contents.orEmpty(),
                                (an as? PDAnnotationMarkup)?.titlePopup.orEmpty(),
                                prettyPdfDate(an.modifiedDate.orEmpty()),
                                displayRect(pg, dp, r), an.annotationName.orEmpty())
                        }
                    }
                }
            }.onFailure { System.err.println("Jointo: yorumlar okunamadı: $it") }
        }
        return out
    }

    /** D:20251209161526+03'00' → 09.12.2025 16:15 (tanınmazsa olduğu gibi kalır). */
    fun prettyPdfDate(s: String): String {
        // At least eight leading digits are required; otherwise the input comes back unchanged.
        val d = s.removePrefix("D:")
        if (d.length < 8 || !d.take(8).all { it.isDigit() }) return s
        // The time is added only with twelve or more characters; seconds and the zone offset are
        // dropped, so "D:20251209" gives "09.12.2025".
        val hm = if (d.length >= 12) " " + d.substring(8, 10) + ":" + d.substring(10, 12) else ""
        return "${d.substring(6, 8)}.${d.substring(4, 6)}.${d.substring(0, 4)}$hm"
    }

    /** PDF rect'ini sayfanın görünen düzeninde, sol-üst kökenli mm cinsinden
     *  [x, y, w, h] kutusuna çevirir. */
    fun displayRect(pg: PDPage, dp: DocPage, r: PDRectangle): FloatArray {
        // The inverse of the page display matrix maps user-space points back into display space; a
        // matrix that cannot be inverted throws.
        val inv = PdfExport.displayMatrix(pg).createAffineTransform()
            .createInverse()
        // All four corners are mapped, because rotation can swap which corner ends up where.
        val corners = listOf(
            r.lowerLeftX to r.lowerLeftY, r.upperRightX to r.upperRightY,
            r.lowerLeftX to r.upperRightY, r.upperRightX to r.lowerLeftY)
        val pts = corners.map { (cx, cy) ->
            val pt = Point2D.Float(cx, cy)
            inv.transform(pt, pt)
            // Points are converted to millimetres and then passed to PdfTextIndex.rotatePt with
            // the page.
            PdfTextIndex.rotatePt(pt.x / 2.8346457f, pt.y / 2.8346457f, dp)
        }
        // The result is the axis-aligned bounds of the four mapped corners.
        val x0 = pts.minOf { it[0] }; val y0 = pts.minOf { it[1] }
        val x1 = pts.maxOf { it[0] }; val y1 = pts.maxOf { it[1] }
        return floatArrayOf(x0, y0, x1 - x0, y1 - y0)
    }

    // ── Düzleştirme ─────────────────────────────────────────────────────

    /**
     * Görünür anotasyonların normal görünümünü (/AP /N) sayfa içeriğine çizer
     * ve bağlantılar (ve forms=false iken form alanları) dışındaki
     * anotasyonları sayfadan kaldırır. Düzleştirilen anotasyon sayısını
     * (açılır pencereler hariç) döndürür.
     */
    fun flatten(pd: PDDocument, forms: Boolean = true): Int {
        // When forms is true, form fields are flattened first by PdfForms.
        if (forms) PdfForms.flatten(pd)
        var n = 0
        for (page in pd.pages) {
            val annots = page.annotations
            if (annots.isEmpty()) continue
            val keep = mutableListOf<PDAnnotation>()
            val draw = mutableListOf<Pair<PDAppearanceStream, PDRectangle>>()
            // The page keeps links, plus widgets when forms is false; every other annotation is
            // dropped.
            for (an in annots) {
                // Bağlantılar ve (forms=false iken) form alanları olduğu gibi kalır.
                if (an is PDAnnotationLink) { keep += an; continue }
                if (an is PDAnnotationWidget && !forms) { keep += an; continue }
                if (an is PDAnnotationPopup) continue   // açılır pencereler atılır
                // An error reading the appearance counts as having none.
                val ap = runCatching { an.normalAppearanceStream }.getOrNull()
                val r = an.rectangle
                // An annotation is painted only if it has an appearance and a Rect and is not
                // hidden, invisible or no-view.
                if (ap != null && r != null && !an.isHidden && !an.isInvisible && !an.isNoView) {
                    draw += ap to r
                }
                // The counter also includes dropped annotations that were not painted.
                n++
            }
            if (draw.isNotEmpty()) {
                // Appending with reset context saves and restores the graphics state around
                // existing content, so the drawings start from a clean state.
                PDPageContentStream(pd, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                    for ((ap, r) in draw) {
                        // Form'u BBox→Rect'e oturtup içeriği olduğu gibi çiz.
                        val bb = ap.bBox ?: continue
                        val mx = ap.matrix
                        // The BBox goes through the form's own Matrix, and the bounds of the
                        // result are what must fit Rect.
                        val t = mx.createAffineTransform()
                            .createTransformedShape(
                                Rectangle2D.Float(bb.lowerLeftX, bb.lowerLeftY, bb.width, bb.height))
                            .bounds2D
                        // A degenerate box cannot be scaled, so it is skipped.
                        if (t.width <= 0 || t.height <= 0) continue
                        // The scale and translation map the bounds onto Rect. Example: bounds at
                        // (0,0) of size 50×20 and Rect at (100,200) of size 100×40 give scale 2, 2
                        // and offset (100,200).
                        val sx = r.width / t.width.toFloat()
                        val sy = r.height / t.height.toFloat()
                        cs.saveGraphicsState()
                        cs.transform(Matrix(sx, 0f, 0f, sy,
                            r.lowerLeftX - t.x.toFloat() * sx,
                            r.lowerLeftY - t.y.toFloat() * sy))
                        cs.drawForm(ap)
                        cs.restoreGraphicsState()
                    }
                }
            }
            // The page keeps only the kept annotations, so removed popups and unpainted
            // annotations disappear as well.
            page.annotations = keep
        }
        return n
    }

    /**
     * The point is mapped through m and returned as [x, y] in page user space, ready to be joined
     * into coordinate arrays.
     */
    private fun addU(m: Matrix, px: Float, py: Float): FloatArray {
        val p = m.transformPoint(px, py)
        return floatArrayOf(p.x, p.y)
    }
}
