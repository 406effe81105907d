package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Frames and layers assigned to a participant. A null field is written as JSON null;
 * an assign with both fields null is read back as null.
 */
class CollabAssign(
    val frames: Set<String>?,
    val layers: Set<String>?,
) {
    fun toJson() = JSONObject()
        .put("frames", if (frames != null) JSONArray(frames.toList()) else JSONObject.NULL)
        .put("layers", if (layers != null) JSONArray(layers.toList()) else JSONObject.NULL)

    companion object {
        fun from(o: JSONObject?): CollabAssign? {
            if (o == null) return null
            fun set(k: String): Set<String>? {
                // optJSONArray gives null for a missing key or JSON null, so a null field
                // round-trips.
                val a = o.optJSONArray(k) ?: return null
                return (0 until a.length()).map { a.getString(it) }.toSet()
            }
            val assign = CollabAssign(set("frames"), set("layers"))
            // An assign with neither list carries nothing, so callers get null instead.
            return if (assign.frames == null && assign.layers == null) null else assign
        }
    }
}
