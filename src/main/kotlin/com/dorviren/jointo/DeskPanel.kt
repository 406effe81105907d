package com.dorviren.jointo

/**
 * DeskPanel — Masa'daki çalışma panelleri: kalıcı anahtar ve çevrilebilir etiket.
 */
enum class DeskPanel(val key: String, private val tl: String) {
    LIBRARY("library", "Kütüphane"),
    INSPECTOR("inspector", "Özellikler"),
    LAYERS("layers", "Katmanlar");

    /** Etkin dilde etiket. */
    val label: String get() = tr(tl)

    companion object {
        // Returns null for a null or unknown key, so renaming a key orphans stored values.
        fun of(key: String?) = entries.firstOrNull { it.key == key }
    }
}
