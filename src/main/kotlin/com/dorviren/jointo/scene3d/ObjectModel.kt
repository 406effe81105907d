package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * Sahnedeki bir öğenin veri modeli.
 *
 * [src], [Assets3D]'nin anladığı bir referansı tutar.
 */
class ObjectModel(
    var id: String = newId(),
    var src: String = "",
    var name: String = "",
    var pos: Vec3 = Vec3(),
    var yaw: Float = 0f,
    var scale: Float = 1f
) {
    /**
     * Modelin bilmediği alanlar; bir kez ayrıştırılır ve kayıtta geri
     * yazılır, böylece kaybolmaz.
     */
    var extra: JSONObject? = null

    /**
     * Extras are written first, so a known key written below overwrites any extra with the same
     * name.
     */
    fun toJson(): JSONObject = JSONObject().putExtra(extra).apply {
        put("id", id)
        put("src", src)
        put("name", name)
        put("p", vecJson(pos))
        put("yaw", r2(yaw))
        put("s", r3(scale))
    }

    /**
     * Aynı dosyayı paylaşan ama kendi kimliği olan bir kopyasını döner.
     * [extra] da kopyalanır.
     */
    fun copyObj(): ObjectModel = ObjectModel(
        id = newId(),
        src = src,
        name = name,
        pos = Vec3(pos.x, pos.y, pos.z),
        yaw = yaw,
        scale = scale
    ).also { c -> c.extra = extra?.let { JSONObject(it.toString()) } }

    companion object {
        /** Bu nesnenin tanıdığı alan adları; diğerleri [extra] olarak saklanır. */
        private val KNOWN = setOf("id", "src", "name", "p", "yaw", "s")

        /**
         * A missing or blank id gets a fresh one. A missing yaw becomes 0. A scale that is
         * missing, zero, negative or NaN becomes 1.
         */
        fun fromJson(o: JSONObject): ObjectModel {
            val model = ObjectModel(
                id = o.optString("id").ifBlank { newId() },
                src = o.optString("src"),
                name = o.optString("name"),
                pos = vecFrom(o.optJSONArray("p")),
                yaw = o.optDouble("yaw", 0.0).toFloat(),
                scale = o.optDouble("s", 1.0).toFloat().let { if (it > 0f) it else 1f }
            )
            // Keys outside KNOWN are kept here so toJson writes them back unchanged.
            model.extra = unknown(o, KNOWN)
            return model
        }
    }
}
