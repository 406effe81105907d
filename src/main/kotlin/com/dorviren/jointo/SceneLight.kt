package com.dorviren.jointo

/** Sahnenin genel isik durumu. */
class SceneLight(
    /** isik modu */
    var mood: String = "none",
    /** isik siddeti carpani */
    var strength: Float = 1f,
    /** kenar kararmasi */
    var vignette: Float = 0f,
    /** golgeler acik mi */
    var shadows: Boolean = false,
    /** sahnedeki isiklar */
    val lights: MutableList<Light> = mutableListOf(),
) {
    /**
     * Lights are copied with copyLight so the new list is separate; the other fields are plain
     * values.
     */
    fun copyScene() = SceneLight(mood, strength, vignette, shadows, lights.map { it.copyLight() }.toMutableList())
}
