package com.dorviren.jointo

/** Palet rengi → ARGB tam sayı; otomatik renk parça indeksinden üretilir. */
object MusicColors {
    private val TRACKS = intArrayOf(
        0xFF6C4DF5.toInt(), 0xFFFF5CAA.toInt(), 0xFF00B89C.toInt(), 0xFFFF9F1C.toInt(),
        0xFF3A86FF.toInt(), 0xFFE84677.toInt(), 0xFF8AC926.toInt(), 0xFF9B5DE5.toInt(),
    )

    /**
     * floorMod keeps negative indices in range, so -1 maps to the last of the eight colors.
     */
    fun track(i: Int) = TRACKS[Math.floorMod(i, TRACKS.size)]

    /** Pad rengi: iki renkli sıraya göre. */
    fun pad(i: Int) = TRACKS[Math.floorMod(i / 4 * 2 + i % 2, TRACKS.size)]

    /** "#RRGGBB" ya da "#AARRGGBB" ya da "RRGGBB" → ARGB; ayrıştırılamazsa null. */
    fun parse(s: String?): Int? {
        val h = s?.trim()?.removePrefix("#") ?: return null
        return when (h.length) {
            // Six digits get an opaque FF alpha, so "FF0000" becomes 0xFFFF0000.
            6 -> h.toLongOrNull(16)?.let { (0xFF000000L or it).toInt() }
            // Parsed as Long so alpha values above 7F fit; toInt keeps the low 32 bits.
            8 -> h.toLongOrNull(16)?.toInt()
            else -> null
        }
    }
}
