package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved Brand Kit: a small set of colours, an optional logo reference and an optional
 * preferred font. Pure data + JSON.
 */
data class BrandKitData(
    val colors: List<Int> = emptyList(), // ARGB, capped by MAX_COLORS when read from JSON
    val logo: String? = null,            // logo reference, or null
    val font: TextFont? = null,          // a saved TextFont, or null
    val at: Long = 0L,
) {
    /**
     * Alpha is dropped on write. With withLogo false the key is left out, and fromJson reads a
     * missing key as no logo.
     */
    fun toJson(withLogo: Boolean = true): JSONObject = JSONObject()
        .put("colors", JSONArray(colors.map { String.format("#%06X", it and 0xFFFFFF) }))
        .put("font", font?.name ?: JSONObject.NULL)
        .put("at", at)
        .also { if (withLogo) it.put("logo", logo ?: JSONObject.NULL) }

    companion object {
        const val MAX_COLORS = 8

        fun fromJson(o: JSONObject): BrandKitData {
            val a = o.optJSONArray("colors") ?: JSONArray()
            // Malformed entries are skipped and duplicates removed before the cap, so eight
            // distinct colours survive even if repeats come first.
            val colors = (0 until a.length()).mapNotNull { parseHex(a.optString(it)) }
                .distinct().take(MAX_COLORS)
            // A name matching no TextFont entry reads as no font.
            val font = if (o.isNull("font")) null else TextFont.entries.firstOrNull { it.name == o.optString("font") }
            val logo = if (o.isNull("logo")) null else o.optString("logo").takeIf { !it.isBlank() }
            return BrandKitData(
                colors, logo, font, o.optLong("at"),
            )
        }

        // "#RRGGBB" / "RRGGBB" → opaque ARGB; null if malformed.
        fun parseHex(s: String): Int? {
            val h = s.trim().removePrefix("#")
            // Exactly six hex digits are needed, in either case.
            if (h.length != 6 || !h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
            // Alpha is forced to opaque, e.g. "#1a2B3c" gives 0xFF1A2B3C.
            return (0xFF000000.toInt()) or h.toInt(16)
        }
    }
}
