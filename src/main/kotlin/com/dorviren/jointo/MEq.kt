/*
 * Holds low, mid and high band gains plus the mid band frequency. from reads and clamps them from
 * JSON and keeps that object as extra, which toJson passes through copyObjPro before setting the
 * four keys.
 */
package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONObject

@StabilityInferred(
    parameters = 0,
)
class MEq(
    var low: Float = 0f,
    var mid: Float = 0f,
    var high: Float = 0f,
    var midHz: Float = 1000f,
    val extra: JSONObject = JSONObject(),
) {
    /**
     * Only the gains decide this, so changing midHz alone leaves the EQ inactive.
     */
    val active: Boolean
        get() = low != 0f || mid != 0f || high != 0f

    fun copy(): MEq =
        MEq(low, mid, high, midHz, copyObjPro(extra))

    fun toJson(): JSONObject =
        copyObjPro(extra)
            .put("low", j(low))
            .put("mid", j(mid))
            .put("high", j(high))
            .put("midHz", j(midHz))

    companion object {
        fun from(o: JSONObject?): MEq =
            if (o == null) {
                // A null object gives flat defaults: all gains 0 and midHz 1000.
                MEq()
            } else {
                // Gains are clamped to -24..12 and midHz to 200..5000, so a low of 15 loads as 12
                // and a midHz of 100 loads as 200.
                MEq(
                    low = o.optDouble("low", 0.0).toFloat().coerceIn(-24f, 12f),
                    mid = o.optDouble("mid", 0.0).toFloat().coerceIn(-24f, 12f),
                    high = o.optDouble("high", 0.0).toFloat().coerceIn(-24f, 12f),
                    midHz = o.optDouble("midHz", 1000.0).toFloat().coerceIn(200f, 5000f),
                    extra = o,
                )
            }
    }
}
