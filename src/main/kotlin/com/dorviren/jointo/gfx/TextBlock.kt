/*
 * Builds one Skia paragraph at construction, lays it out at the given width and copies its
 * measurements into read-only fields. Later calls reuse that laid-out paragraph: rects queries
 * glyph boxes, paint draws it, and variant builds a whole new block rather than changing this one.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.Font
import org.jetbrains.skia.paragraph.Alignment
import org.jetbrains.skia.paragraph.LineMetrics
import org.jetbrains.skia.paragraph.Paragraph
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.RectHeightMode
import org.jetbrains.skia.paragraph.RectWidthMode
import org.jetbrains.skia.paragraph.Shadow
import org.jetbrains.skia.paragraph.TextStyle

/**
 * A laid-out Skia paragraph: alignment (0 left, 2 right, 3 justify, otherwise centre),
 * line height, tracking, optional line limit with ellipsis, fake-italic drawing,
 * per-range rects and paint/shadow/colour variants.
 */
class TextBlock(
    val text: String,
    private val typeface: Typeface,
    val size: Float,
    val color: Int,
    private val align: Int,
    private val lineH: Float,
    private val tracking: Float,
    val width: Float,
    private val maxLines: Int = 0,
    val fakeItalic: Boolean = false,
    private val fg: org.jetbrains.skia.Paint? = null,
    private val shadows: Array<Shadow>? = null,
) {
    /**
     * Kept after init so rects and paint work on the same layout that the measurement fields came
     * from.
     */
    private val para: Paragraph

    val height: Float
    val longestLine: Float
    val minIntrinsic: Float
    val lineCount: Int
    val exceeded: Boolean
    val lines: Array<LineMetrics>
    val unresolved: Int

    init {
        // Converts lineH, a multiple of the font's natural line spacing, into the font-size
        // multiple that Skia's height expects. For example, with size 20, ascent -18, descent 5,
        // leading 0 and lineH 1.5, the natural spacing is 23 and h is 1.725. When lineH is 1 or
        // there is no Skia face, h stays null and the default spacing applies.
        val h = if (lineH != 1f && typeface.sk != null)
            Font(typeface.sk, size).metrics.let { m ->
                val natural = m.descent - m.ascent + m.leading
                (lineH * natural / size)
            }
        else null

        val style = TextStyle().apply {
            this.fontSize = size
            this.color = this@TextBlock.color
            this.fontFamilies = arrayOf(this@TextBlock.typeface.family)
            this.locale = "tr"
            if (tracking != 0f) this.letterSpacing = tracking
            this@TextBlock.fg?.let { this.foreground = it }
            this@TextBlock.shadows?.let { this.addShadows(it) }
            // Half leading splits the added spacing evenly above and below the glyphs.
            if (h != null) { this.height = h; this.isHalfLeading = true }
        }
        val ps = ParagraphStyle().apply {
            this.alignment = when (align) {
                0 -> Alignment.LEFT
                2 -> Alignment.RIGHT
                3 -> Alignment.JUSTIFY
                else -> Alignment.CENTER
            }
            this.textStyle = style
            // A maxLines of zero or less means no limit.
            if (this@TextBlock.maxLines > 0) {
                this.maxLinesCount = this@TextBlock.maxLines
                this.ellipsis = "\u2026"
            }
        }
        para = ParagraphBuilder(ps, Fonts.collection).use { b ->
            b.pushStyle(style)
            // An empty string is replaced by a space so that layout still yields a line with real
            // height and metrics.
            b.addText(if (text.isEmpty()) " " else text)
            b.build()
        }
        // Widths below 1, including zero or negative ones, are clamped so that layout always gets
        // a positive width.
        para.layout(width.coerceAtLeast(1f))
        height        = para.height
        longestLine   = para.longestLine
        minIntrinsic  = para.minIntrinsicWidth
        lineCount     = para.lineNumber
        exceeded      = para.didExceedMaxLines()
        lines         = para.lineMetrics
        unresolved    = para.unresolvedGlyphsCount
    }

    /** Same geometry & typeface, different paint, shadows and colour. */
    fun variant(fg: org.jetbrains.skia.Paint?, shadows: Array<Shadow>?, color: Int = this.color): TextBlock =
        TextBlock(text, typeface, size, color, align, lineH, tracking, width, maxLines, fakeItalic, fg, shadows)

    /** Pixel rects of the [start,end) glyph run, tight widths. */
    fun rects(start: Int, end: Int): List<RectF> =
        para.getRectsForRange(start, end, RectHeightMode.MAX, RectWidthMode.TIGHT)
            .map { RectF(it.rect.left, it.rect.top, it.rect.right, it.rect.bottom) }

    fun paint(c: Canvas, x: Float, y: Float) {
        if (!fakeItalic) { para.paint(c.sk, x, y); return }
        // Italic: per-line clipped horizontal skew about each line's baseline, so
        // descenders can't bleed into the next line.
        var top = 0f
        // Each line gets a horizontal band from the previous band's bottom down to its own
        // descent. The last band runs to the full height so that nothing below is clipped.
        lines.forEachIndexed { i, l ->
            val bottom = if (i == lines.lastIndex) height
                         else (l.baseline + l.descent).toFloat().coerceAtLeast(top)
            c.sk.save()
            // The clip is widened by four font sizes on each side because the skew shifts glyphs
            // sideways.
            c.sk.clipRect(org.jetbrains.skia.Rect.makeLTRB(x - size * 4, y + top, x + width + size * 4, y + bottom))
            // Translating, skewing and translating back pivots the skew on this line's baseline.
            // With a skew of 0.2, a point 10px above the baseline moves 2px right.
            c.sk.translate(0f, y + l.baseline.toFloat())
            c.sk.skew(-ITALIC_SKEW, 0f)
            c.sk.translate(0f, -(y + l.baseline.toFloat()))
            // The whole paragraph is drawn on every pass, and the clip keeps only this line's
            // band.
            para.paint(c.sk, x, y)
            c.sk.restore()
            top = bottom
        }
    }

    companion object {
        // Horizontal skew applied when drawing fake italic.
        const val ITALIC_SKEW = 0.2f
    }
}
