/*
 * Holds watermark settings as mutable fields and round-trips them through JSON, with toJson
 * writing each field and fromJson rebuilding an instance from the same keys.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Filigran ayarları — metin, renk, saydamlık, açı ve boyut. */
class DocWatermark(
    var text: String = "TASLAK",
    var color: Int = 0xFF6C4DF5.toInt(),   // #6C4DF5
    var opacity: Float = 0.12f,
    var angle: Float = -35f,
    var size: Float = 72f,
) {
    /**
     * Key names must stay in step with fromJson.
     */
    fun toJson(): JSONObject = JSONObject().put("text", text).putColor("color", color)
        .put("opacity", opacity).put("angle", angle).put("size", size)

    companion object {
        // A null object yields null; a missing colour falls back to the constructor default.
        fun fromJson(o: JSONObject?): DocWatermark? =
            if (o == null) null else
                DocWatermark(o.optString("text"), o.color("color") ?: 0xFF6C4DF5.toInt(),
                    o.f("opacity", 0.12f), o.f("angle", -35f), o.f("size", 72f))
    }
}
