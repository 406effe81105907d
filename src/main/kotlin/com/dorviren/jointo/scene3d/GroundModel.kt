/*
 * Holds the scene ground's kind, radius and color, and round-trips them through JSON under the
 * keys "kind", "r" and "c". `fromJson` returns defaults for a null object or missing keys, and
 * clamps the radius to 0.5..200; for example, a stored 300 loads as 200.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONObject

/** Sahne zemini: tür, yarıçap ve renk. */
class GroundModel(
    var kind: String = "disc",
    var radius: Float = 4.5f,
    var color: Int = 0xFF78BA5C.toInt(),
) {
    fun toJson(): JSONObject = JSONObject().put("kind", kind).put("r", r2(radius)).put("c", color)

    companion object {
        fun fromJson(o: JSONObject?): GroundModel =
            if (o == null) {
                GroundModel()
            } else {
                GroundModel(
                    o.optString("kind", "disc"),
                    o.optDouble("r", 4.5).toFloat().coerceIn(0.5f, 200f),
                    o.optInt("c", 0xFF78BA5C.toInt()),
                )
            }
    }
}
