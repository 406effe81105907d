/*
 * Holds the editable scene light choice, a preset name plus point-light models, and converts it to
 * and from JSON. fromJson cleans up its input and keeps the keys it does not recognize, and toJson
 * writes those back before the known fields.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject

/** Scene light settings; unknown keys are captured in [extra] and re-emitted verbatim. */
class LightModel(
    var preset: String = "day",
    val points: MutableList<PointModel> = mutableListOf(),
) {
    var extra: JSONObject? = null

    fun toJson(): JSONObject {
        // Preset and points are put after the extra keys, so org.json's put replaces any extra
        // entry with the same name.
        val json = JSONObject().putExtra(extra)
            .put("preset", preset)
        val arr = JSONArray()
        points.forEach { arr.put(it.toJson()) }
        json.put("points", arr)
        return json
    }

    companion object {
        private val KNOWN = setOf("preset", "points")

        fun fromJson(o: JSONObject?): LightModel {
            if (o == null) return LightModel() // "day" preset
            val preset = o.optString("preset", "day")
            // Any unrecognized preset falls back, so "noon" becomes "day".
            val model = LightModel(preset = if (preset in setOf("day", "dusk", "night")) preset else "day")
            val arr = o.optJSONArray("points")
            if (arr != null) for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                arr.optJSONObject(i)?.let { model.points += PointModel.fromJson(it) }
            }
            model.extra = unknown(o, KNOWN)
            return model
        }
    }
}
