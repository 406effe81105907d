/*
 * Atmosphere presets, each with a lookup key, a label key passed through tr on each read, a packed
 * color Int and a k factor.
 */
package com.dorviren.jointo

/** Atmosfer ayarı: anahtar, etiket, renk ve k katsayısı. */
enum class Mood(val key: String, private val labelKey: String, val color: Int, val k: Float) {
    NONE("none", "Yok", 0x00000000, 0.00f),
    DAY("day", "Gün", 0xFFFFF6E0.toInt(), 0.25f),
    SUNSET("sunset", "Gün batımı", 0xFFFFA36B.toInt(), 0.45f),
    DUSK("dusk", "Akşam", 0xFF8E7BD9.toInt(), 0.45f),
    NIGHT("night", "Gece", 0xFF2E3A73.toInt(), 0.65f);

    val label get() = tr(labelKey)

    companion object {
        // Unknown keys fall back to NONE, so of("dawn") returns NONE.
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: NONE
    }
}
