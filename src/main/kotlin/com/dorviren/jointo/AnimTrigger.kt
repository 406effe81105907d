package com.dorviren.jointo

/**
 * Bir öğenin animasyonunun ne zaman oynayacağı: tıklayınca, önceki
 * animasyonla aynı anda ya da öncekinden sonra.
 */
enum class AnimTrigger(val key: String, private val tl: String) {
    CLICK("click", "Tıklayınca"),
    WITH("with", "Öncekiyle"),
    AFTER("after", "Öncekinden sonra");
    val label get() = td(tl)
    companion object {
        // Unknown or null keys fall back to CLICK, so parsing never fails.
        fun of(k: String?) = entries.firstOrNull { it.key == k } ?: CLICK
    }
}
