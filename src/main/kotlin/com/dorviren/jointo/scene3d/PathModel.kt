/*
 * Holds an actor path's XZ control points, its time window and its flags, and converts it to and
 * from JSON. Keys that fromJson does not recognise are kept in extra and written back first by
 * toJson.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject

/** Trasa aktéra. Neznámé klíče JSON se uchovají v `extra`
 *  a při uložení se zapíší zpět. */
class PathModel(
    var pts: MutableList<FloatArray> = mutableListOf(),  // [x,z]
    var start: Float = 0f,
    var end: Float = 4f,
    var even: Boolean = true,
    var face: Boolean = true,
    var smooth: Boolean = true,
) {
    /**
     * Holds the input keys that fall outside KNOWN.
     */
    var extra: JSONObject? = null

    /**
     * This uses the same two-point minimum under which PathEval.polyline returns nothing.
     */
    val valid: Boolean get() = pts.size >= 2

    fun toJson(): JSONObject {
        val ptsArr = JSONArray()
        for (p in pts) ptsArr.put(JSONArray().put(r3(p[0])).put(r3(p[1])))
        // Named fields are put after extra, so when a key is shared the field's value replaces the
        // one from extra.
        return JSONObject().putExtra(extra)
            .put("pts", ptsArr)
            .put("st", r3(start))
            .put("en", r3(end))
            .put("even", even)
            .put("face", face)
            .put("smooth", smooth)
    }

    companion object {
        /**
         * "st" and "en" store start and end.
         */
        private val KNOWN = setOf("pts", "st", "en", "even", "face", "smooth")

        fun fromJson(o: JSONObject?): PathModel? {
            // Missing input gives null, while PlaceModel.fromJson returns a default place.
            if (o == null) return null
            val pts = ArrayList<FloatArray>()
            val arr = o.optJSONArray("pts")
            if (arr != null) for (i in 0 until arr.length()) {
                // Entries that are not arrays, or have fewer than two values, are skipped.
                // Non-numeric values become NaN through optDouble.
                val p = arr.optJSONArray(i) ?: continue
                if (p.length() >= 2) pts.add(floatArrayOf(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()))
            }
            return PathModel(
                pts,
                o.optDouble("st", 0.0).toFloat(),
                o.optDouble("en", 4.0).toFloat(),
                o.optBoolean("even", true),
                o.optBoolean("face", true),
                o.optBoolean("smooth", true),
            ).apply { extra = unknown(o, KNOWN) }
        }
    }

    /**
     * Point arrays are copied, but the extra object is shared with the original.
     */
    fun copyPath(): PathModel = PathModel(
        pts.map { it.copyOf() }.toMutableList(), start, end, even, face, smooth
    ).also { np -> np.extra = extra }
}
