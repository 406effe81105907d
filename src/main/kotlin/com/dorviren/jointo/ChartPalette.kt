/*
 * Maps each named chart palette to a list of colour ints and a translated name; of turns a stored
 * key back into an entry, and BRAND derives its list from FELT's.
 */
package com.dorviren.jointo

/** Adlandırılmış grafik paletleri (anahtar tabanlı). */
enum class ChartPalette(val key: String, private val tl: String) {
    FELT("felt", "Keçe"),
    JOINTO("jointo", "Jointo"),
    BRAND("brand", "Marka"),
    PASTEL("pastel", "Pastel"),
    MONO("mono", "Tek renk"),
    SAFE("safe", "Renk körü dostu");

    /**
     * Translated on every read rather than cached.
     */
    val label get() = tr(tl)
    /**
     * Hex literals above the Int range are Longs, so each is mapped through toInt, which keeps the
     * low 32 bits.
     */
    fun colors(): List<Int> = when (this) {
        FELT -> FELT_C
        JOINTO -> listOf(0xFF6C4DF5, 0xFF00C2A8, 0xFFFF5CAA, 0xFFFFC233,
            0xFF4DA3FF, 0xFF8BC34A, 0xFFFF8A3D, 0xFF2B2140).map { it.toInt() }
        // Any exception from BrandKit yields the FELT list.
        BRAND -> runCatching { BrandKit.withBrand(FELT_C) }.getOrDefault(FELT_C)
        PASTEL -> listOf(0xFFB9A3E3, 0xFF8FD8CB, 0xFFFFB4C6, 0xFFFFD27A,
            0xFF9CC7FF, 0xFFC7E59A, 0xFFFFC09F, 0xFFD7CCE8).map { it.toInt() }
        SAFE -> listOf(0xFFE69F00, 0xFF56B4E9, 0xFF009E73, 0xFFF0E442,
            0xFF0072B2, 0xFFD55E00, 0xFFCC79A7, 0xFF000000).map { it.toInt() }
        MONO -> listOf(0xFF5B3F8C, 0xFF7A5CB0, 0xFF9A80CC, 0xFFB9A3E3,
            0xFFD3C5F0, 0xFF46306E, 0xFF331F55, 0xFFE6DDF8).map { it.toInt() }
    }
    companion object {
        private val FELT_C = listOf(0xFF7E5BEF, 0xFF1FB89F, 0xFFF0568F, 0xFFF5B83D,
            0xFF4C8FE0, 0xFF83C35A, 0xFFF07F3C, 0xFF5B3F8C).map { it.toInt() }
        /**
         * Returns null for a null or unknown key.
         */
        fun of(k: String?): ChartPalette? = entries.firstOrNull { it.key == k }
    }
}
