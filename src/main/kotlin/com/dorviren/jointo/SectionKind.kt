/*
 * Music section kinds, each with a persisted key, a Turkish display label and an ARGB color; of
 * maps a stored key back to its kind.
 */
package com.dorviren.jointo

/** Muzik bolumu turleri; bilinmeyen anahtar CUSTOM olur. */
enum class SectionKind(val key: String, val label: String, val color: Int) {
    INTRO("intro", "İntro", 0xFF3A86FF.toInt()),
    VERSE("verse", "Kıta", 0xFF00B89C.toInt()),
    BUILD("build", "Yükseliş", 0xFFFF9F1C.toInt()),
    DROP("drop", "Drop", 0xFFE84677.toInt()),
    CHORUS("chorus", "Nakarat", 0xFFFF5CAA.toInt()),
    BREAK("break", "Ara bölüm", 0xFF9B5DE5.toInt()),
    OUTRO("outro", "Kapanış", 0xFF6C4DF5.toInt()),
    CUSTOM("custom", "Bölüm işareti", 0xFF8A8799.toInt());
    companion object {
        /**
         * Matches the exact key only, so null, an unknown key or different casing such as "Intro"
         * all yield CUSTOM.
         */
        fun of(s: String?) = entries.firstOrNull { it.key == s } ?: CUSTOM
    }
}
