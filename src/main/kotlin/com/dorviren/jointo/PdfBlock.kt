/*
 * Groups PdfLine objects into a block and derives its bounds, font, spacing and a JSON description
 * from them; every derived property reads the first or last line, so an empty lines list throws.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class PdfBlock(
    val id: Int,
    val lines: List<PdfLine>,
    val align: HAlign,
) {
    val x: Float get() = lines.minOf { it.x }
    val right: Float get() = lines.maxOf { it.x + it.w }
    /**
     * Top and bottom extend the first and last baselines by 0.9 and 0.28 of the font size; size 10
     * at base 100 gives top 91.
     */
    val top: Float get() = lines.first().base - lines.first().size * 0.9f
    val bottom: Float get() = lines.last().base + lines.last().size * 0.28f

    val size: Float get() = lines.first().size
    val first: PdfLine get() = lines.first()

    val text: String get() = PdfBlocks.join(lines.map { it.text })

    /**
     * Mean baseline step divided by the first line's size, clamped to 0.8..3.0; a single line
     * gives 1.2.
     */
    val lineGap: Float
        get() = if (lines.size < 2) 1.2f
        else ((lines.last().base - lines.first().base) / (lines.size - 1) / size).coerceIn(0.8f, 3.0f)

    val editable: Boolean get() = lines.none { it.inForm }

    fun getRectMm(): FloatArray = floatArrayOf(
        x / 2.8346457f, top / 2.8346457f,
        (right - x) / 2.8346457f, (bottom - top) / 2.8346457f,
    )

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("text", text)
        .put("rect_mm", JSONArray(getRectMm().map { Math.round(it * 10f) / 10.0 }))
        .put("font", first.font)
        .put("size", size.toDouble())
        .put("bold", first.bold)
        .put("italic", first.italic)
        .put("color", hexColor(first.color))
        .put("align", align.key)
        .put("lines", lines.size)
}
