/*
 * Models one sample pad that round-trips through JSON: from reads an object, clamping gain to
 * 0..2, pitch to -24..24 and both trims to 0..1, and keeps that object as extra; toJson copies
 * extra and overwrites the modelled keys, so unknown keys survive.
 */
package com.dorviren.jointo

import org.json.JSONObject

/**
 * One sample pad. "file" is null when missing or blank. extra holds the source
 * object, so fields not modelled here are written back by toJson.
 */
class SessionPad(
    var index: Int,
    var name: String,
    var file: String?,
    var gain: Double = 1.0,
    var pitch: Int = 0,
    var mode: String = "oneshot",
    var trimStart: Double = 0.0,
    var trimEnd: Double = 1.0,
    var color: String? = null,
    var choke: Int? = null,
    val extra: JSONObject = JSONObject())
{
    /**
     * Modelled fields are put after the copy, so they replace stale values from extra; nulls are
     * written as JSONObject.NULL so each key stays present.
     */
    fun toJson(): JSONObject = copyObj(extra).apply {
        put("index", index)
        put("name", name)
        put("file", file ?: JSONObject.NULL)
        put("gain", gain)
        put("pitch", pitch)
        put("mode", mode)
        put("trimStart", trimStart)
        put("trimEnd", trimEnd)
        put("color", color ?: JSONObject.NULL)
        put("choke", choke ?: JSONObject.NULL)
    }

    companion object {
        /**
         * For example, gain 3.5 is stored as 2.0, and a blank or JSON-null file gives null.
         */
        fun from(o: JSONObject): SessionPad = SessionPad(
            index = o.optInt("index"),
            name = o.optString("name"),
            file = o.optString("file").takeIf { it.isNotBlank() && !o.isNull("file") },
            gain = o.optDouble("gain", 1.0).coerceIn(0.0, 2.0),
            pitch = o.optInt("pitch", 0).coerceIn(-24, 24),
            mode = o.optString("mode", "oneshot").ifBlank { "oneshot" },
            trimStart = o.optDouble("trimStart", 0.0).coerceIn(0.0, 1.0),
            trimEnd = o.optDouble("trimEnd", 1.0).coerceIn(0.0, 1.0),
            color = if (o.isNull("color")) null else o.optString("color").ifBlank { null },
            choke = if (o.has("choke") && !o.isNull("choke")) o.optInt("choke") else null,
            extra = o)
    }
}
