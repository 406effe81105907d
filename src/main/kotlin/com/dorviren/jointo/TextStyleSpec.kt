/*
 * Holds a text layer's style as an immutable value and converts it to and from a compact JSON
 * object with short keys. toJson always writes font, size and colour, and writes the other fields
 * only when they differ from the constructor defaults. fromJson takes each absent or unrecognised
 * key from a fallback style, so reading with the default fallback restores the omitted fields.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Style of a text layer: font, size, weight, colour, alignment and spacing. */
data class TextStyleSpec(
    val font: TextFont = TextFont.ROUND,
    val size: Float = 54f,
    val bold: Boolean = true,
    val italic: Boolean = false,
    val color: Int = 0xFF1F1B2E.toInt(),
    val align: HAlign = HAlign.CENTER,
    val valign: VAlign = VAlign.MIDDLE,
    val lineH: Float = 1f,        // line-height multiplier
    val tracking: Float = 0f,     // extra letter-spacing
    val family: String? = null,   // optional font family name
) {
    /**
     * Writes into the given object and returns it, so style keys can be merged into a larger layer
     * object; existing keys with the same names are replaced.
     */
    fun toJson(o: JSONObject = JSONObject()): JSONObject = o.apply {
        put("f", font.name); put("sz", size.toDouble()); put("c", color)
        if (family != null) put("ff", family)
        // Defaults are omitted.
        if (!bold) put("bold", false)
        if (italic) put("italic", true)
        if (align != HAlign.CENTER) put("align", align.key)
        if (valign != VAlign.MIDDLE) put("valign", valign.key)
        if (lineH != 1f) put("lineH", lineH.toDouble())
        if (tracking != 0f) put("tracking", tracking.toDouble())
    }

    companion object {
        /**
         * An unknown font name makes valueOf throw, which is caught to keep the fallback font; an
         * empty "ff" counts as absent.
         */
        fun fromJson(o: JSONObject, fallback: TextStyleSpec = TextStyleSpec()): TextStyleSpec =
            TextStyleSpec(
                font = runCatching { TextFont.valueOf(o.optString("f", fallback.font.name)) }.getOrDefault(fallback.font),
                size = o.optDouble("sz", fallback.size.toDouble()).toFloat(),
                bold = o.optBoolean("bold", fallback.bold),
                italic = o.optBoolean("italic", fallback.italic),
                color = o.optInt("c", fallback.color),
                align = HAlign.entries.firstOrNull { it.key == o.optString("align") } ?: fallback.align,
                valign = VAlign.entries.firstOrNull { it.key == o.optString("valign") } ?: fallback.valign,
                lineH = o.optDouble("lineH", fallback.lineH.toDouble()).toFloat(),
                tracking = o.optDouble("tracking", fallback.tracking.toDouble()).toFloat(),
                family = o.optString("ff", "").ifEmpty { null } ?: fallback.family,
            )
    }
}
