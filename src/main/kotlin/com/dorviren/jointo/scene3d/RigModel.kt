package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * Настройки rig'а: авто-режим и карта имён узлов. Чистая модель (JSON).
 */
class RigModel(
    /** авто-режим */
    var auto: Boolean = true,
    /** каноника → имя узла */
    val map: MutableMap<String, String> = mutableMapOf(),
) {
    /**
     * The map is written in sorted key order, so equal maps always produce the same JSON.
     */
    fun toJson(): JSONObject = JSONObject().put("auto", auto)
        .put("map", JSONObject().apply { map.toSortedMap().forEach { (k, v) -> put(k, v) } })

    /** копия с собственной map (map мутабелен) */
    fun copyRig(): RigModel = RigModel(auto, map.toMutableMap())

    companion object {
        fun fromJson(o: JSONObject?): RigModel {
            // A missing object yields the defaults: auto on and an empty map.
            if (o == null) return RigModel()
            val r = RigModel(auto = o.optBoolean("auto", true))
            // If "map" is absent, the map stays empty. Values are read with optString, so
            // non-string values become text.
            o.optJSONObject("map")?.let { m ->
                m.keys().forEach { k -> r.map[k] = m.optString(k) }
            }
            return r
        }
    }
}
