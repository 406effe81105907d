/*
 * Maps font categories between one-character codes, lowercase keys, labels, Google Fonts category
 * strings and the editor's FontCat. GFamily stores the code character in its JSON.
 */
package com.dorviren.jointo

/** Google Fonts kategorisi — editördeki FontCat ile birebir hizalı. */
enum class GCat(val code: Char, private val tl: String, val fontCat: FontCat) {
    SANS('s', "Yalın", FontCat.SANS),
    SERIF('r', "Tırnaklı", FontCat.SERIF),
    DISPLAY('d', "Gösterişli", FontCat.DISPLAY),
    HAND('h', "El yazısı", FontCat.HAND),
    MONO('m', "Daktilo", FontCat.MONO);

    val label: String get() = td(tl)

    val key: String get() = name.lowercase()

    companion object {
        // An unknown code falls back to SANS rather than failing, so 'x' yields SANS.
        fun of(c: Char): GCat = entries.firstOrNull { it.code == c } ?: SANS
        // Matches key, enum name or label, ignoring case, and returns null when nothing matches.
        fun byKey(k: String?): GCat? = entries.firstOrNull {
            it.key.equals(k, true) || it.name.equals(k, true) || it.label.equals(k, true)
        }
        fun fromGoogle(s: String): GCat = when (s) {
            "Display" -> DISPLAY
            "Serif" -> SERIF
            "Handwriting" -> HAND
            "Monospace" -> MONO
            else -> SANS
        }
    }
}
