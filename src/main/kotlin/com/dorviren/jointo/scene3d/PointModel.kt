package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * Настраиваемый точечный источник. Чистая модель (JSON + [PointLight3D]).
 * Значения хранятся в КОМПАКТНЫХ единицах (k = множитель яркости, r = радиус сцены),
 * чтобы не раздувать JSON кадра; в [PointLight3D] разворачиваются в полные.
 */
class PointModel(
    var pos: Vec3,
    /** цвет ARGB; используются только компоненты RGB */
    var color: Int = 0xFFFF9E40.toInt(),
    /** яркость-множитель (компакт), 0..4 */
    var power: Float = 1.15f,
    /** радиус затухания (компакт), 0.1..100 */
    var range: Float = 3.2f,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("p", vecJson(pos))
        .put("c", color)
        .put("k", r2(power))
        .put("r", r2(range))

    /**
     * Each RGB channel is scaled by power and alpha is dropped; for the default 0xFFFF9E40 at
     * power 1.15 this gives roughly (1.15, 0.71, 0.29).
     */
    fun toLight(): PointLight3D = PointLight3D(
        Vec3(pos.x, pos.y, pos.z),
        Vec3(((color shr 16) and 0xFF) / 255f * power, ((color shr 8) and 0xFF) / 255f * power, (color and 0xFF) / 255f * power),
        range,
    )

    companion object {
        // Missing keys fall back to the constructor defaults; power and range are clamped to their
        // documented ranges.
        fun fromJson(o: JSONObject) = PointModel(
            pos = vecFrom(o.optJSONArray("p")),
            color = o.optInt("c", 0xFFFF9E40.toInt()),
            power = o.optDouble("k", 1.15).toFloat().coerceIn(0f, 4f),
            range = o.optDouble("r", 3.2).toFloat().coerceIn(0.1f, 100f),
        )
    }
}
