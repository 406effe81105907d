package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.TextBlock
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.paragraph.Shadow
import java.text.BreakIterator
import java.util.WeakHashMap
import kotlin.math.floor

/**
 * Paint-level text FX compositor. Effects are built as cached variants of the
 * laid-out block and painted pass by pass; when a text animation or the arc is
 * active, each pass is clipped and painted per glyph.
 *
 *  - Band    = a rounded band behind each line (or per-glyph rects on an arc).
 *  - Neon    = two glow shadows under a light-tinted fill.
 *  - Drop shadow = one skia blur shadow.
 *  - Stitch  = a dark wide stroke under the fill and a dashed stroke over it.
 *  - Outline = same glyph outlines stroked, drawn under the fill.
 *  - Text-animation presets reveal per glyph (type / words / letters / lines).
 *  - Arc     = glyphs rotated along a circle.
 */
object TextFxPaint {

    /** Glyph = one grapheme cluster [start, end) with its merged rect.
     *  [word] = word index (reveal groups), [line] = layout line,
     *  [space] = blank cluster. */
    class Glyph(val start: Int, val end: Int, val r: RectF,
                val line: Int, val word: Int, val space: Boolean)

    private val glyphCache =
        ThreadLocal.withInitial { WeakHashMap<TextBlock, List<Glyph>>() }
    // Derived blocks per base block, keyed by effect and its settings, so they
    // are built once instead of on every paint.
    private val variantCache =
        ThreadLocal.withInitial { WeakHashMap<TextBlock, HashMap<String, TextBlock>>() }
    /**
     * The key embeds the effect's string form, so changed settings get their own entry rather than
     * reusing a stale block.
     */
    private fun variant(b: TextBlock, key: String, make: () -> TextBlock): TextBlock =
        variantCache.get().getOrPut(b) { HashMap() }.getOrPut(key, make)
    /**
     * Fully transparent fill: shadow variants paint only their shadows, not the glyphs.
     */
    private val clear = Paint().also { it.color = 0x00000000 }

    fun glyphs(b: TextBlock): List<Glyph> = glyphCache.get().getOrPut(b) {
        val out = ArrayList<Glyph>()
        val bi = BreakIterator.getCharacterInstance(I18n.locale).apply { setText(b.text) }
        var s = bi.first(); var e = bi.next()
        // Starting at -1 makes the first non-blank cluster word 0. Leading blanks are clamped to 0
        // later.
        var word = -1; var wordStart = true
        while (e != BreakIterator.DONE) {
            val t = b.text.substring(s, e)
            val sp = t.isBlank()
            if (!sp && wordStart) word++
            wordStart = sp
            val rs = b.rects(s, e)
            if (rs.isNotEmpty()) {
                val r = RectF(rs[0].left, rs[0].top, rs[0].right, rs[0].bottom)
                rs.drop(1).forEach { r.union(it) }
                // Zero-width non-blank clusters are dropped. Blank ones are kept so line-end tests
                // and band extents still see them.
                if (r.width() > 0 || sp) {
                    // Route by which line's band vertically contains the glyph's center.
                    val cy = r.centerY()
                    // The 0.5 tolerance absorbs rounding at the descent edge. A centre below every
                    // line falls back to the last line.
                    val li = b.lines.indexOfFirst { cy < (it.baseline + it.descent).toFloat() + 0.5f }
                        .let { if (it < 0) b.lines.lastIndex else it }
                    out += Glyph(s, e, r, li.coerceAtLeast(0), word.coerceAtLeast(0), sp)
                }
            }
            s = e; e = bi.next()
        }
        out
    }

    private fun strokePaint(c: Int, w: Float, dash: FloatArray? = null) =
        Paint().apply {
            isAntiAlias = true; mode = PaintMode.STROKE; strokeWidth = w; color = c
            strokeJoin = PaintStrokeJoin.ROUND
            strokeCap = if (dash != null) PaintStrokeCap.BUTT else PaintStrokeCap.ROUND
            if (dash != null) pathEffect = PathEffect.makeDash(dash, 0f)
        }

    // One drawable pass in block space: a derived block, or a band when [block]
    // is null. pad/dx/dy widen the per-glyph clip so the effect isn't cropped.
    private class Pass(val block: TextBlock?, val pad: Float,
                       val dx: Float = 0f, val dy: Float = 0f,
                       val band: FxBand? = null)

    private fun passes(b: TextBlock, fx: TextFx?, fill: Int): List<Pass> {
        if (fx == null || fx.isEmpty) return listOf(Pass(b, 1f))
        val p = ArrayList<Pass>()
        /**
         * Passes paint in list order, so the band goes first and lies under everything. The fill
         * sits below the dashed stitch.
         */
        fx.band?.let { p += Pass(null, 0f, band = it) }
        fx.neon?.let { n ->
            val tinted = variant(b, "neon|$n") {
                b.variant(clear, arrayOf(
                    Shadow(n.c, 0f, 0f, maxOf(0.5f, n.blur * 0.5f).toDouble()),
                    Shadow(n.c, 0f, 0f, maxOf(0.5f, n.blur * 0.5f).toDouble() * 0.35)))
            }
            p += Pass(tinted, n.blur * 2.2f)
        }
        fx.shadow?.let { s ->
            val sh = variant(b, "shadow|$s") {
                b.variant(clear, arrayOf(
                    Shadow(s.c, s.dx, s.dy, maxOf(0.01f, s.blur * 0.5f).toDouble())))
            }
            p += Pass(sh, s.blur * 1.6f + 1f, s.dx, s.dy)
        }
        fx.stitch?.let { s ->
            // Dark wide under-stroke beneath the dashed stitch.
            val dark = Renderer.blend(fill, 0xFF000000.toInt(), 0.28f) or 0xFF000000.toInt()
            // The key includes dark because it depends on the fill colour, which the stitch
            // settings don't carry.
            val under = variant(b, "stitchBase|$s|$dark") {
                b.variant(strokePaint(dark, s.w * 2.6f), null)
            }
            p += Pass(under, s.w * 1.4f + 1f)
        }
        fx.outline?.let { o ->
            val outl = variant(b, "outline|$o") {
                b.variant(strokePaint(o.c, o.w * 2.0f), null)
            }
            p += Pass(outl, o.w + 1f)
        }
        // Fill: light-tinted glyph under neon, otherwise the base block.
        val fillBlock = when {
            fx.neon != null -> variant(b, "neonFill|${fx.neon}") {
                b.variant(null, null,
                    Renderer.blend(fx.neon!!.c, 0xFFFFFFFF.toInt(), 0.65f) or 0xFF000000.toInt())
            }
            else -> b
        }
        p += Pass(fillBlock, 1f)
        fx.stitch?.let { s ->
            val dash = floatArrayOf(s.w * 1.8f, s.w * 1.3f)
            val st = variant(b, "stitch|$s") {
                b.variant(strokePaint(s.c, s.w, dash), null)
            }
            p += Pass(st, s.w + 1f)
        }
        return p
    }

    /** Per-glyph reveal/drop states for the active text animation, or null. */
    private fun unitStates(gl: List<Glyph>, kind: AnimPreset?, u: Float,
                           size: Float, lines: Int): Pair<FloatArray, FloatArray>? {
        kind ?: return null
        val n = gl.size
        val al = FloatArray(n) { 1f }; val dy = FloatArray(n)
        when (kind) {
            AnimPreset.TYPE -> {
                // For example, n = 10 and u = 0.3 shows 3 glyphs. The 1e-4 keeps a product that
                // lands just under a whole number from losing a glyph. Blank clusters count toward
                // n.
                val vis = floor(ElementAnim.clamp01(u) * n + 1e-4f).toInt()
                for (i in 0 until n) al[i] = if (i < vis) 1f else 0f
            }
            AnimPreset.WORDS -> {
                val words = (gl.maxOfOrNull { it.word } ?: 0) + 1
                for (i in 0 until n)
                    al[i] = ElementAnim.ss(u * words - gl[i].word)
            }
            AnimPreset.LETTERS -> for (i in 0 until n) {
                // Glyph i starts at u = 0.6·i/n and runs for 0.4 of u. With n = 5, i = 4 it runs
                // from 0.48 to 0.88, so every glyph finishes before u = 1. Alpha is already full
                // at 0.2 of its span.
                val us = ElementAnim.clamp01((u - 0.6f * i / n) / 0.4f)
                al[i] = ElementAnim.clamp01(us * 5f)
                dy[i] = -0.35f * size * (1f - ElementAnim.bounce(us))
            }
            AnimPreset.LINES -> {
                // Guards against dividing progress over zero lines.
                val tot = lines.coerceAtLeast(1)
                for (i in 0 until n) {
                    val us = ElementAnim.clamp01(u * tot - gl[i].line)
                    al[i] = ElementAnim.ss(us)
                    dy[i] = (1f - ElementAnim.e3(us)) * 0.5f * size
                }
            }
            else -> return null
        }
        return al to dy
    }

    /** Full composite at block origin (x,y): all passes, and per-glyph clipped
     *  painting when a unit state or the arc remaps glyphs. */
    fun paint(c: Canvas, b: TextBlock, x: Float, y: Float, fx: TextFx?, st: AnimState?) {
        val kind = st?.textKind
        val arc = fx?.arc ?: 0f
        if (kind == null && (fx == null || fx.isEmpty)) {
            b.paint(c, x, y); return
        }
        val gl = glyphs(b)
        val us = unitStates(gl, kind, st?.textU ?: 1f, b.size, b.lines.size)
        // Per-glyph clipping is needed only when glyphs move or fade. Otherwise each pass paints
        // whole.
        val perGlyph = us != null || arc != 0f
        c.save(); c.translate(x, y)
        for (pass in passes(b, fx, b.color)) {
            val bd = pass.band
            if (bd != null) { drawBand(c, b, gl, us, bd, arc); continue } // band does its own per-glyph alpha/shift
            val blk = pass.block ?: continue
            if (!perGlyph) { blk.paint(c, 0f, 0f); continue }
            drawGlyphs(c, b, blk, gl, us, arc, pass)
        }
        c.restore()
    }

    /**
     * This is one shared matrix per thread. arcMatrix overwrites it, so each result must be used
     * before the next call.
     */
    private val gm = ThreadLocal.withInitial { com.dorviren.jointo.gfx.Matrix() }

    /** Rotates a glyph about a centre [arc] below its line's baseline, so the
     *  line follows a circle of radius [arc]. */
    private fun arcMatrix(b: TextBlock, g: Glyph, arc: Float, out: Matrix): Matrix {
        val l = b.lines.getOrNull(g.line)
        val mid = if (l != null) (l.left + l.width / 2.0).toFloat() else b.width / 2f
        val base = if (l != null) l.baseline.toFloat() else g.r.bottom
        val cx = mid; val cy = base + arc
        val dx = g.r.centerX() - mid
        out.reset()
        out.postTranslate(-dx, 0f)
        // The angle in radians is dx / arc, so the arc length equals the horizontal offset. For
        // example, dx = 50 and arc = 200 gives 0.25 rad, about 14.3°. A negative arc puts the
        // centre above the baseline and bends the line the other way.
        out.postRotate(Math.toDegrees((dx / arc).toDouble()).toFloat(), cx, cy)
        return out
    }

    private fun drawGlyphs(c: Canvas, b: TextBlock, blk: TextBlock, gl: List<Glyph>,
                           us: Pair<FloatArray, FloatArray>?, arc: Float, pass: Pass) {
        val n = gl.size
        val (al, dy) = (us?.first to us?.second)
        val m = gm.get()
        // The vertical clip reach includes the pass's y offset so shifted shadows aren't cropped.
        val vp = pass.pad + kotlin.math.abs(pass.dy) // vertical material reach
        // The fake-italic slant leans right, so 0.2 × size is added only to the right edge of a
        // line's last clip.
        val ital = if (b.fakeItalic) b.size * 0.2f else 0f
        var i = 0
        while (i < n) {
            val g = gl[i]
            val a = al?.get(i) ?: 1f; val oy = dy?.get(i) ?: 0f
            if (a <= 0.002f || g.space) { i++; continue }
            // Consecutive fully shown, unshifted glyphs on one line are merged into a single clip
            // and a single paint of the block.
            if (arc == 0f && a >= 0.999f && oy == 0f) {
                // Identity glyph: clip the contiguous run untransformed.
                val r = RectF(g.r.left, g.r.top, g.r.right, g.r.bottom)
                var j = i + 1
                while (j < n && gl[j].line == g.line &&
                    (al?.get(j) ?: 1f) >= 0.999f && (dy?.get(j) ?: 0f) == 0f) {
                    r.union(gl[j].r); j++
                }
                // Pads are added only at line ends. Inner edges are cut at the glyph rects so
                // neighbouring clips never overlap and paint the pass twice.
                clipPaint(pass, ital, vp, c, blk, r, lineEdge(gl, i, true), lineEdge(gl, j - 1, false), 1f, null)
                i = j; continue
            }
            val mx = if (arc != 0f) arcMatrix(b, g, arc, m).also {
                if (oy != 0f) it.preTranslate(0f, oy) } else m.reset().let { m.apply { if (oy != 0f) preTranslate(0f, oy) } }
            clipPaint(pass, ital, vp, c, blk, g.r, lineEdge(gl, i, true), lineEdge(gl, i, false), a, mx)
            i++
        }
    }

    private val bandPaint = ThreadLocal.withInitial { com.dorviren.jointo.gfx.Paint(1) }

    private fun drawBand(c: Canvas, b: TextBlock, gl: List<Glyph>,
                         us: Pair<FloatArray, FloatArray>?, band: FxBand, arc: Float) {
        val p = bandPaint.get()
        val pad = band.pad
        // Opaque colour; on the arc the band's own alpha comes from the layer.
        val col = band.c or 0xFF000000.toInt()
        val alpha0 = Color.alpha(band.c) / 255f
        if (arc != 0f) {
            // Per-glyph rotated rects inside one alpha layer so overlapping
            // neighbours can't double the fill.
            val s = c.saveLayerAlpha(-b.width * 4f, -b.height * 4f - kotlin.math.abs(arc) * 3f,
                b.width * 5f, b.height * 5f + kotlin.math.abs(arc) * 3f,
                (alpha0 * 255).toInt())
            p.color = col
            val mm = gm.get()
            for ((i, g) in gl.withIndex()) {
                val a = us?.first?.get(i) ?: 1f
                if (a <= 0.002f) continue
                val oy = us?.second?.get(i) ?: 0f
                c.save(); c.concat(arcMatrix(b, g, arc, mm).also { if (oy != 0f) it.preTranslate(0f, oy) })
                p.alpha = (a * 255).toInt()
                // Line ends get the full pad; inner neighbours overlap by half a pixel.
                val first = i == 0 || gl[i - 1].line != g.line
                val last = i == gl.lastIndex || gl[i + 1].line != g.line
                c.drawRect(g.r.left - if (first) pad else 0.5f, g.r.top - pad * 0.35f,
                    g.r.right + if (last) pad else 0.5f, g.r.bottom + pad * 0.35f, p)
                c.restore()
            }
            c.restoreToCount(s); return
        }
        // Straight: per-line rounded band hugging the real inked extent.
        val lines = b.lines
        for (li in lines.indices) {
            val l = lines[li]
            var l0 = l.left.toFloat(); var l1 = (l.left + l.width).toFloat()
            var a = 1f; var oy = 0f
            if (us != null) {
                // Only revealed glyphs of this line count. An unrevealed line gets no band, and
                // trailing blanks don't stretch the right edge.
                val idx = gl.indices.filter { gl[it].line == li && us.first[it] > 0.002f }
                if (idx.isEmpty()) continue
                a = idx.maxOf { us.first[it] }
                l0 = idx.minOf { gl[it].r.left }
                l1 = idx.filter { !gl[it].space }.maxOfOrNull { gl[it].r.right } ?: l1
                val o = us.second[idx.first()]
                // The band drops only when every visible glyph shares one offset. Otherwise it
                // stays at rest.
                if (idx.all { us.second[it] == o }) oy = o
            }
            if (l1 <= l0) continue
            val top = (l.baseline - l.ascent).toFloat() + oy
            val bot = (l.baseline + l.descent).toFloat() + oy
            p.color = band.c
            p.alpha = (Color.alpha(band.c) * a).toInt().coerceIn(0, 255)
            // For example, pad 12 and line height 20 gives min(12, 14.2) = 12.
            val r = minOf(pad, (bot - top) / 2f + pad * 0.35f) // corner radius capped by the pad
            c.drawRoundRect(RectF(l0 - pad, top - pad * 0.35f, l1 + pad, bot + pad * 0.35f), r, r, p)
        }
    }

    private fun lineEdge(gl: List<Glyph>, i: Int, left: Boolean): Boolean {
        val j = if (left) i - 1 else i + 1
        return j !in gl.indices || gl[j].line != gl[i].line
    }

    private fun clipPaint(pass: Pass, ital: Float, vp: Float, c: Canvas, blk: TextBlock,
                          r: RectF, left: Boolean, right: Boolean, alpha: Float, mx: Matrix?) {
        val hp = pass.pad
        val l = minOf(r.left, r.left + pass.dx) - if (left) hp else 0f
        val rr = maxOf(r.right, r.right + pass.dx) + if (right) hp + ital else 0f
        val t = r.top - vp; val bt = r.bottom + vp
        val s = c.save()
        // The matrix is applied before the clip, so the clip rect stays in glyph space and moves
        // and rotates with the glyph.
        mx?.let { c.concat(it) }
        c.clipRect(l, t, rr, bt)
        if (alpha < 0.999f) c.saveLayerAlpha(l, t, rr, bt, (alpha * 255).toInt().coerceIn(0, 255))
        blk.paint(c, 0f, 0f)
        // Restoring to the first save pops the clip, the matrix and the optional alpha layer
        // together.
        c.restoreToCount(s)
    }

}
