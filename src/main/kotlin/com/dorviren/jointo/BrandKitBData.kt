/*
 * Holds heading and body font choices plus named colour palettes, and converts them to and from
 * JSON. Colours are written as "#RRGGBB" without alpha, and fromJson reads them back through
 * BrandKitData.parseHex as opaque, so alpha is lost on a round trip.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Heading and body font choices plus a list of named colour palettes, with JSON conversion. */
data class BrandKitBData(
    val heading: String? = null,
    val body: String? = null,
    val palettes: List<NamedPalette> = emptyList(),
    val at: Long = 0L,
) {
    fun toJson(): JSONObject {
        // The colour mask drops alpha, so 0x80FF0000 is written as "#FF0000".
        val palettesJson = palettes.map { p ->
            JSONObject().put("name", p.name).put(
                "colors",
                JSONArray(p.colors.map { String.format("#%06X", it and 0xFFFFFF) }),
            )
        }
        // Null fonts become JSON null, which fromJson's font() reads back as null.
        return JSONObject()
            .put("heading", heading ?: JSONObject.NULL)
            .put("body", body ?: JSONObject.NULL)
            .put("palettes", JSONArray(palettesJson))
            .put("at", at)
    }

    companion object {
        const val MAX_PALETTES = 12
        fun fromJson(o: JSONObject): BrandKitBData {
            // A missing, null or blank value reads as no font.
            fun font(k: String): String? = if (o.isNull(k)) null else o.optString(k).takeIf { !it.isBlank() }

            val pa = o.optJSONArray("palettes") ?: JSONArray()
            // Non-object entries and malformed colours are skipped, and each palette keeps at most
            // 10 colours. Palettes left with no colours are dropped before the MAX_PALETTES cap
            // applies.
            val pals = (0 until pa.length()).mapNotNull { pa.optJSONObject(it) }.map { p ->
                val c = p.optJSONArray("colors") ?: JSONArray()
                NamedPalette(
                    p.optString("name"),
                    (0 until c.length()).mapNotNull { BrandKitData.parseHex(c.optString(it)) }.take(10),
                )
            }.filter { it.colors.isNotEmpty() }.take(MAX_PALETTES)
            return BrandKitBData(
                font("heading"), font("body"), pals, o.optLong("at"),
            )
        }
    }
}
