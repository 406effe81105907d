package com.dorviren.jointo

import java.util.UUID

/** A point or spot light in a scene. */
class Light(
    var id: String,
    var kind: String = POINT,         // POINT | SPOT
    var x: Float = 0.5f,
    var y: Float = 0.3f,
    var r: Float = 0.35f,
    var color: Int = 0xFFFFE2A8.toInt(), // warm white default, as ARGB
    var intensity: Float = 1.0f,
    var angle: Float = 90f,
    var cone: Float = 50f,
    var start: Float = 0f,
    var end: Float = 999f,
) {
    /**
     * Any kind other than SPOT counts as a point light.
     */
    val spot get() = kind == SPOT
    fun copyLight() = Light(id, kind, x, y, r, color, intensity, angle, cone, start, end)
    companion object {
        const val POINT = "point"; const val SPOT = "spot"
        // Ids are "li" plus the first eight characters of a random UUID.
        fun newId() = "li" + UUID.randomUUID().toString().take(8)
    }
}
