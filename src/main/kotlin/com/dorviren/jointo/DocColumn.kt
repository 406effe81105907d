/*
 * Describes one table column and round-trips its settings through JSON, writing alignment, formula
 * and decimals only when set or non-default.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Tablo kolonu. */
class DocColumn(
    var key: String,
    var weight: Float = 1f,
    var type: ColType = ColType.TEXT,
    var align: HAlign? = null,
    var formula: String? = null,
    /** ondalık hassasiyeti */
    var decimals: Int = 2,
) {
    /**
     * Type is written lowercase and read back case-insensitively.
     */
    fun toJson(): JSONObject = JSONObject().put("key", key).put("w", weight.toDouble())
        .put("type", type.name.lowercase())
        .apply { align?.let { put("align", it.key) } }
        .apply { formula?.let { put("formula", it) } }
        .apply { if (decimals != 2) put("dec", decimals) }

    companion object {
        /**
         * A missing or unknown type falls back to TEXT, a blank formula becomes null, and missing
         * decimals become 2.
         */
        fun fromJson(o: JSONObject) = DocColumn(
            o.optString("key"), o.f("w", 1f),
            ColType.entries.firstOrNull { it.name.equals(o.optString("type"), true) } ?: ColType.TEXT,
            HAlign.entries.firstOrNull { it.key == o.optString("align") },
            o.optString("formula", "").ifBlank { null },
            o.optInt("dec", 2),
        )
    }
}
