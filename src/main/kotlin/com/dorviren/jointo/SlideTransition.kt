/*
 * Lists the slide transition effects, each with a stored key and a label built from its text
 * through td.
 */
package com.dorviren.jointo

/**
 * Slayt geçişi efekti.
 */
enum class SlideTransition(val key: String, private val tl: String) {
    NONE("none", "Yok"),
    FADE("fade", "Solma"),
    SLIDE("slide", "Kaydırma"),
    PUSH("push", "İtme"),
    ZOOM("zoom", "Yakınlaştırma"),
    PAGE("page", "Sayfa çevir");

    val label: String get() = td(tl)

    /**
     * A null key matches no entry, so of(null) also returns NONE.
     */
    companion object {
        /** Anahtardan bul; bilinmeyen değer için [NONE]. */
        fun of(k: String?): SlideTransition = entries.firstOrNull { it.key == k } ?: NONE
    }
}
