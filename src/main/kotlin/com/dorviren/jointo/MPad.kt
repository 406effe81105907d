/*
 * Holds one pad's settings and carries them through JSON: from clamps most numeric values into
 * range, toJson writes the same ten keys back, and copy duplicates every field. With no extra
 * object, keys beyond those ten are lost on a round trip.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Un pad (índice 0..15). `file` es el audio asignado (null = vacío). */
class MPad(
    val index: Int,
    var name: String = "",
    var file: String? = null,
    var gain: Float = 1f,
    var pitch: Int = 0,
    var mode: PadMode = PadMode.ONESHOT,
    var trimStart: Float = 0f,
    var trimEnd: Float = 1f,
    var color: Int = MusicColors.pad(index),
    var choke: Int? = null
) {
    /**
     * Color goes out as eight hex digits with alpha, so an opaque 0xFF3366CC is a negative Int yet
     * prints as #FF3366CC.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("index", index).put("name", name)
        .put("file", file ?: JSONObject.NULL)
        .put("gain", j(gain)).put("pitch", pitch).put("mode", mode.key)
        .put("trimStart", j(trimStart)).put("trimEnd", j(trimEnd))
        .put("color", String.format("#%08X", color)).put("choke", choke ?: JSONObject.NULL)

    fun copy(): MPad = MPad(index, name, file, gain, pitch, mode, trimStart, trimEnd, color, choke)

    companion object {
        fun from(o: JSONObject): MPad {
            val idx = o.optInt("index").coerceIn(0, 15)
            // A JSON null or a blank file both become null, meaning empty; choke stays null unless
            // it is present and non-null.
            return MPad(
                index = idx,
                name = o.optString("name"),
                file = if (o.isNull("file")) null else o.optString("file").ifBlank { null },
                gain = o.optDouble("gain", 1.0).toFloat().coerceIn(0f, 2f),
                pitch = o.optInt("pitch").coerceIn(-24, 24),
                mode = PadMode.of(o.optString("mode")),
                trimStart = o.optDouble("trimStart", 0.0).toFloat().coerceIn(0f, 1f),
                trimEnd = o.optDouble("trimEnd", 1.0).toFloat().coerceIn(0f, 1f),
                color = MusicColors.parse(o.optString("color")) ?: MusicColors.pad(o.optInt("index")),
                choke = if (o.has("choke") && !o.isNull("choke")) o.optInt("choke") else null
            )
        }
    }
}
