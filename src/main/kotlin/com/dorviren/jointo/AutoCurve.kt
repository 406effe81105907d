package com.dorviren.jointo

/**
 * Parametrik automation için eğri tipleri.
 */
enum class AutoCurve(val key: String) {
    /**
     * of() compares keys exactly, so "Linear" falls back to LINEAR.
     */
    LINEAR("linear"),
    STEP("step"),
    SMOOTH("smooth"),
    EXP("exp");

    companion object {
        // Unknown or null keys fall back to LINEAR.
        fun of(s: String?): AutoCurve = entries.firstOrNull { it.key == s } ?: LINEAR
    }
}
