/*
 * Lists common page sizes in millimetres and maps a key, or a measured width and height, back to
 * an entry, with CUSTOM as the fallback.
 */
package com.dorviren.jointo

import kotlin.math.abs

/** Yaygın sayfa boyutları (mm). */
enum class DocPageSize(val key: String, val wMm: Float, val hMm: Float, private val tl: String) {
    A4("a4", 210f, 297f, "A4"),
    A5("a5", 148f, 210f, "A5"),
    A3("a3", 297f, 420f, "A3"),
    LETTER("letter", 215.9f, 279.4f, "Letter"),
    LEGAL("legal", 215.9f, 355.6f, "Legal"),
    CARD("card", 85f, 55f, "Kartvizit"),
    SLIDE("slide", 338.67f, 190.5f, "Sunum 16:9"),
    CUSTOM("custom", 0f, 0f, "Özel");

    val label: String get() = td(tl)

    companion object {
        // Compares against both key and enum name, ignoring case, and returns null for null or
        // unknown input.
        fun byKey(k: String?): DocPageSize? = entries.firstOrNull { it.key.equals(k, true) || it.name.equals(k, true) }
        // Accepts either orientation within 0.6 mm, so 297×210 gives A4, and skips CUSTOM so its
        // 0×0 never matches.
        fun match(w: Float, h: Float): DocPageSize = entries.firstOrNull {
            it !== CUSTOM && ((abs(it.wMm - w) < 0.6f && abs(it.hMm - h) < 0.6f) ||
                (abs(it.wMm - h) < 0.6f && abs(it.hMm - w) < 0.6f))
        } ?: CUSTOM
    }
}
