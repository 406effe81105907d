/*
 * Holds a scene place's id, its ground and its objects, and converts them to and from JSON. Ground
 * and objects convert through their own fromJson and toJson, and keys that are not recognised are
 * carried in extra.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject

/** Místo scény. Neznámá pole JSON se uchovají v `extra`. */
class PlaceModel(
    var id: String = "",
    var ground: GroundModel = GroundModel(),
    val objects: MutableList<ObjectModel> = mutableListOf(),
) {
    /**
     * Holds the input keys other than id, ground and objects.
     */
    var extra: JSONObject? = null

    fun toJson(): JSONObject {
        val arr = JSONArray()
        for (o in objects) arr.put(o.toJson())
        // The known keys are put after extra, so they replace any entries with the same name.
        return JSONObject().putExtra(extra)
            .put("id", id)
            .put("ground", ground.toJson())
            .put("objects", arr)
    }

    companion object {
        private val KNOWN = setOf("id", "ground", "objects")

        fun fromJson(o: JSONObject?): PlaceModel {
            // Missing input gives an empty place with a default ground, never null.
            if (o == null) return PlaceModel(ground = GroundModel())
            val pl = PlaceModel(
                id = o.optString("id"),
                ground = GroundModel.fromJson(o.optJSONObject("ground")),
            )
            val arr = o.optJSONArray("objects")
            if (arr != null) for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped.
                val ob = arr.optJSONObject(i) ?: continue
                pl.objects.add(ObjectModel.fromJson(ob))
            }
            pl.extra = unknown(o, KNOWN)
            return pl
        }
    }
}
