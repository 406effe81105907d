/*
 * Lays out text as a Skia paragraph at a fixed width. The constructor builds the paragraph from
 * the paint's size, color and font family, lays it out once, and stores its height rounded up.
 * draw paints at the canvas origin, so any positioning comes from the canvas's current transform.
 * The companion measures unwrapped width the same way and closes its temporary paragraph.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.paragraph.Alignment
import org.jetbrains.skia.paragraph.Paragraph
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.TextStyle
import kotlin.math.ceil

// StaticLayout -> skia paragraph.
class StaticLayout(text: String, paint: Paint, val width: Int, center: Boolean = true) {
    private val para: Paragraph
    val height: Int

    init {
        val style = ParagraphStyle().apply {
            alignment = if (center) Alignment.CENTER else Alignment.LEFT
            textStyle = (paint).let { textStyleOf(it) }
        }
        // use closes the builder once build returns, while the built paragraph is kept for draw.
        para = ParagraphBuilder(style, Fonts.collection).use { b ->
            b.pushStyle(textStyleOf(paint))
            b.addText(text)
            b.build()
        }
        // Lines wrap at width. Layout must happen before height is read or the paragraph is
        // painted.
        para.layout(width.toFloat())
        // Rounds up, so a paragraph height of 37.2 gives 38 and never less than the text needs.
        height = ceil(para.height).toInt()
    }

    fun draw(c: Canvas) { para.paint(c.sk, 0f, 0f) }

    companion object {
        internal fun textStyleOf(p: Paint) = TextStyle().apply {
            // A null typeface falls back to the family of Typeface.DEFAULT.
            fontSize = p.textSize; color = p.color; fontFamilies = arrayOf((p.typeface ?: Typeface.DEFAULT).family)
        }

        // natural width without wrapping.
        fun naturalWidth(text: String, p: Paint): Float {
            val style = ParagraphStyle().apply { textStyle = textStyleOf(p) }
            val para = ParagraphBuilder(style, Fonts.collection).use { b ->
                b.pushStyle(textStyleOf(p)); b.addText(text); b.build()
            }
            // With infinite width, lines break only at explicit line breaks, so maxIntrinsicWidth
            // is the widest unwrapped line.
            para.layout(Float.POSITIVE_INFINITY)
            val w = para.maxIntrinsicWidth
            // This paragraph is only for measuring, so it is closed here, unlike the one the
            // constructor keeps.
            para.close()
            return w
        }
    }
}
