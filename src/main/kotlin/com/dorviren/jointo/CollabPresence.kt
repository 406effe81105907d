/*
 * Converts a member's presence to and from JSON with one-letter keys, and compares two presences,
 * allowing a small tolerance on the pointer.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/** Presence of one member: pointer position (NaN when absent, sent as null), frame, selection and layer. */
class CollabPresence(val x: Float, val y: Float, val frame: String?, val sel: List<String>, val layer: String?) {
    /**
     * Coordinates are rounded to one decimal, so 12.34 becomes 12.3.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("x", if (x.isNaN()) JSONObject.NULL else Math.round(x * 10.0) / 10.0)
        .put("y", if (y.isNaN()) JSONObject.NULL else Math.round(y * 10.0) / 10.0)
        .put("f", frame ?: JSONObject.NULL).put("s", JSONArray(sel)).put("l", layer ?: JSONObject.NULL)

    /**
     * Frame, selection and layer must match exactly; each coordinate must be NaN on both sides or
     * differ by less than 0.5, so 10.0 vs 10.4 matches but 10.0 vs 10.5 or NaN vs 3.0 does not.
     */
    fun same(o: CollabPresence?): Boolean = o != null && o.frame == frame && o.sel == sel && o.layer == layer
            && (x.isNaN() && o.x.isNaN() || abs(x - o.x) < 0.5f)
            && (y.isNaN() && o.y.isNaN() || abs(y - o.y) < 0.5f)

    companion object {
        // For f and l, a JSON null, a missing key or an empty string all become null; a missing or
        // null x or y becomes NaN.
        fun from(o: JSONObject) = CollabPresence(
            x = if (o.isNull("x")) Float.NaN else o.optDouble("x", Double.NaN).toFloat(),
            y = if (o.isNull("y")) Float.NaN else o.optDouble("y", Double.NaN).toFloat(),
            frame = if (o.isNull("f")) null else o.optString("f", "").ifEmpty { null },
            sel = o.optJSONArray("s")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            layer = if (o.isNull("l")) null else o.optString("l", "").ifEmpty { null },
        )
    }
}
