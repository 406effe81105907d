/*
 * Holds one table cell's text, spans and optional styling, and round-trips them through a compact
 * JSON object with short keys; the covered flag lives only in memory.
 */
package com.dorviren.jointo

import org.json.JSONObject

class DocCell(
    var text: String = "",
    /** Bitişik hücre sayısı; 1 = birleşme yok. */
    var colSpan: Int = 1,
    var rowSpan: Int = 1,
    var fill: Int? = null,
    var align: HAlign? = null,
    var bold: Boolean? = null,
    var color: Int? = null,
) {
    /** başka hücreye bindiği için çizilmez/düzenlenmez (JSON'a yazılmaz) */
    var covered = false

    /**
     * Spans are written only above 1, and null style fields are skipped, so a plain unstyled cell
     * serializes to just its text.
     */
    fun toJson() = JSONObject().put("t", text).apply {
        if (colSpan > 1) put("cs", colSpan)
        if (rowSpan > 1) put("rs", rowSpan)
        putColor("fill", fill); align?.let { put("a", it.key) }; bold?.let { put("b", it) }
        putColor("c", color)
    }

    /**
     * The copy is built from constructor fields only, so covered is not carried over and starts
     * false.
     */
    fun copy() = DocCell(text, colSpan, rowSpan, fill, align, bold, color)

    companion object {
        // Spans below 1 are raised to 1 (cs 0 reads as 1), and an unknown align key yields null.
        fun fromJson(o: JSONObject) = DocCell(
            text = o.optString("t"),
            colSpan = o.optInt("cs", 1).coerceAtLeast(1),
            rowSpan = o.optInt("rs", 1).coerceAtLeast(1),
            fill = o.color("fill"),
            align = HAlign.entries.firstOrNull { it.key == o.optString("a") },
            bold = if (o.has("b")) o.optBoolean("b") else null,
            color = o.color("c"),
        )
    }
}
