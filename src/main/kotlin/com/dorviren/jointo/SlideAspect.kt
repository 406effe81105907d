package com.dorviren.jointo

import kotlin.math.abs

/** Seitenformate der Präsentationsansicht. Maße in mm. */
enum class SlideAspect(val key: String, val wMm: Float, val hMm: Float, val label: String) {
    WIDE("16:9", 338.67f, 190.5f, "16:9"),
    STD("4:3", 254f, 190.5f, "4:3"),
    TALL("9:16", 190.5f, 338.67f, "9:16");

    companion object {
        /**
         * Matches the key or the enum name, case-insensitive; null or unknown keys fall back to
         * WIDE.
         */
        fun of(k: String?) = entries.firstOrNull { it.key == k || it.name.equals(k, true) } ?: WIDE

        /** Erkennt das Format mit dem nächstliegenden Seitenverhältnis zu den Maßen. */
        fun match(w: Float, h: Float): SlideAspect {
            val r = w / h
            // For example, 1920×1080 gives a ratio of 1.778, which picks WIDE (338.67/190.5).
            return entries.minByOrNull { val a = it.wMm / it.hMm; abs(a - r) } ?: WIDE
        }
    }
}
