/*
 * A point with a bar position, a float value and a curve, read from JSON and written back to JSON.
 */
package com.dorviren.jointo

import org.json.JSONObject

class MAutoPoint(
    var bar: Double,
    var v: Float,
    var curve: AutoCurve = AutoCurve.LINEAR,
) {
    companion object {
        /**
         * A missing bar or v becomes 0, and a negative bar is clamped, so -1.5 reads as 0.0.
         */
        fun from(o: JSONObject) =
            MAutoPoint(
                o.optDouble("bar", 0.0).coerceAtLeast(0.0), o.optDouble("v", 0.0).toFloat(),
                AutoCurve.of(o.optString("curve"))
            )
    }

    fun toJson() = JSONObject().put("bar", MNote.r6(bar)).put("v", j(v)).put("curve", curve.key)

    fun copy() = MAutoPoint(bar, v, curve)
}
