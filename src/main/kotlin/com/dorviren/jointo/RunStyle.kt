/*
 * Holds the formatting of one text run and converts it to and from a JSON object with short keys
 * (b, i, u, s, sz, c, f, ln, bg, tk). fromJson reads the same keys that toJson writes, so both
 * must change together to keep a style surviving a round trip.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Bir metin parçasının biçimi ve JSON'a/JSON'dan dönüşümü.
 *  toJson varsayılan değerleri (false, null, track = 0) yazmaz. */
data class RunStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val size: Float? = null,
    val color: Int? = null,
    val font: String? = null,
    val link: String? = null,
    val bg: Int? = null,
    val track: Float = 0f,
) {
    companion object {
        val PLAIN = RunStyle()

        /**
         * Missing booleans read as false, missing sz gives a null size and missing tk gives 0. A
         * blank font or link string becomes null, and both colors go through parseColor.
         */
        fun fromJson(o: JSONObject): RunStyle = RunStyle(
            bold = o.optBoolean("b"),
            italic = o.optBoolean("i"),
            underline = o.optBoolean("u"),
            strike = o.optBoolean("s"),
            size = if (o.has("sz")) o.optDouble("sz").toFloat() else null,
            color = parseColor(o.optString("c", "")),
            font = o.optString("f", "").ifBlank { null },
            link = o.optString("ln", "").ifBlank { null },
            bg = parseColor(o.optString("bg", "")),
            track = o.optDouble("tk", 0.0).toFloat(),
        )
    }

    /**
     * Writes into the given object and returns that same object, so the keys can be added to a
     * JSONObject the caller already holds.
     */
    fun toJson(o: JSONObject): JSONObject {
        if (bold) o.put("b", true)
        if (italic) o.put("i", true)
        if (underline) o.put("u", true)
        if (strike) o.put("s", true)
        if (size != null) o.put("sz", size.toDouble())
        if (color != null) o.put("c", hexColor(color))
        if (font != null) o.put("f", font)
        if (link != null) o.put("ln", link)
        if (bg != null) o.put("bg", hexColor(bg))
        if (track != 0f) o.put("tk", track.toDouble())
        return o
    }
}
