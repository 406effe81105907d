/*
 * Lists built-in scene backgrounds with translatable labels and resource refs; modeFor answers
 * "tile" for a tiling entry's ref and "cover" for any other ref, null included.
 */
package com.dorviren.jointo

// ─── Hazır sahne arka planları. ───
enum class Scene(private val tl: String, val res: String, val tile: Boolean = false) {
    MEADOW("Çayır", "res:scene_meadow"),
    CITY("Şehir", "res:scene_city"),
    SPACE("Uzay", "res:scene_space"),
    SEA("Deniz altı", "res:scene_sea"),
    FOREST("Büyülü orman", "res:scene_forest"),
    CLASS("Sınıf", "res:scene_class"),
    /**
     * The only entry with tile set, so only its ref makes modeFor return "tile".
     */
    MEADOW_LONG("Uzun çayır", "res:scene_meadow_tile", true);
    val label get() = tr(tl)
    companion object {
        // Bir res ref'inin döşeme mi dolgu mu olduğu.
        fun modeFor(res: String?): String = if (entries.any { it.tile && it.res == res }) "tile" else "cover"
    }
}
