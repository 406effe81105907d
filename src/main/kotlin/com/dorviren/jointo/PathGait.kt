package com.dorviren.jointo

/** Hareket tarzi; etiket tr() ile cevrilir. */
enum class PathGait(private val tl: String, val emoji: String) {
    WALK("Yürü", "🚶"),
    RUN("Koş", "🏃"),
    JUMP("Zıpla", "🦘"),
    GLIDE("Süzül", "🛼");

    /**
     * Translated on every read, not cached at construction.
     */
    val label: String get() = tr(tl)
}
