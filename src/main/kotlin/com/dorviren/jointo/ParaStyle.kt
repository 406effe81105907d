package com.dorviren.jointo

import org.json.JSONObject

/**
 * Paragraph format: alignment, list marker, heading level, line height (multiple of the font
 * size), space after the paragraph (pt) and indent level (6 mm per level).
 * toJson leaves default values out; fromJson reads missing keys back as the defaults.
 */
data class ParaStyle(
    val align: HAlign = HAlign.LEFT,
    val list: ParaList = ParaList.NONE,
    val heading: ParaHeading = ParaHeading.BODY,
    val lineHeight: Float = 1.3f,
    val spaceAfter: Float = 4f,
    val indent: Int = 0,
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
        if (align != HAlign.LEFT) o.put("a", align.key)
        if (list != ParaList.NONE) o.put("l", list.name.lowercase())
        if (heading != ParaHeading.BODY) o.put("h", heading.name.lowercase())
        if (lineHeight != 1.3f) o.put("lh", lineHeight.toDouble())
        if (spaceAfter != 4f) o.put("sa", spaceAfter.toDouble())
        if (indent != 0) o.put("in", indent)
        return o
    }

    companion object {
        /** A null object or unknown keys give the default style. */
        fun fromJson(o: JSONObject?): ParaStyle {
            if (o == null) return ParaStyle()
            return ParaStyle(
                align = HAlign.entries.firstOrNull { it.key == o.optString("a") } ?: HAlign.LEFT,
                list = ParaList.entries.firstOrNull { it.name.equals(o.optString("l"), true) } ?: ParaList.NONE,
                heading = ParaHeading.entries.firstOrNull { it.name.equals(o.optString("h"), true) } ?: ParaHeading.BODY,
                lineHeight = o.optDouble("lh", 1.3).toFloat(),
                spaceAfter = o.optDouble("sa", 4.0).toFloat(),
                indent = o.optInt("in", 0).coerceAtLeast(0),
            )
        }
    }
}
