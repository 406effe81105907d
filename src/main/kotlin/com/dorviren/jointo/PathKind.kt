package com.dorviren.jointo

/**
 * Yol çizim biçimi.
 *
 * `labelKey` is the source language label; `label` runs it through `tr()`.
 */
enum class PathKind(private val labelKey: String, val key: String) {
    FREE("Serbest", "free"),
    CIRCLE("Daire", "circle"),
    ELLIPSE("Elips", "ellipse"),
    ARC("Yay", "arc"),
    CURVE("Eğri", "curve");

    val label: String get() = tr(labelKey)

    /** Turlar kapalı şekilde mi dönüyor (daire/elips)? */
    val round get() = this == CIRCLE || this == ELLIPSE

    companion object {
        /**
         * A null or unrecognised key yields FREE instead of failing, so any stored string maps to
         * a kind.
         */
        fun of(k: String?) = entries.firstOrNull { it.key == k } ?: FREE
    }
}
