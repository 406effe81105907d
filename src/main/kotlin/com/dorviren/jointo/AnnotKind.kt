/*
 * Document annotation tool kinds with stored keys and translated labels, where markup flags the
 * three text-marking kinds.
 */
package com.dorviren.jointo

/**
 * Belge ek araç türleri. HIGHLIGHT/UNDERLINE/STRIKE işaretleme türleridir.
 */
enum class AnnotKind(val key: String, private val tl: String) {
    HIGHLIGHT("highlight", "Vurgula"),
    UNDERLINE("underline", "Altını çiz"),
    STRIKE("strike", "Üstünü çiz"),
    NOTE("note", "Yapışkan not"),
    INK("ink", "Kalem"),
    RECT("rect", "Dikdörtgen"),
    ELLIPSE("ellipse", "Elips"),
    LINE("line", "Çizgi"),
    ARROW("arrow", "Ok"),
    TEXTBOX("textbox", "Metin kutusu"),
    CALLOUT("callout", "Belirtme çizgisi"),
    STAMP("stamp", "Damga");

    val label get() = td(tl)

    val markup: Boolean get() = this == HIGHLIGHT || this == UNDERLINE || this == STRIKE

    companion object {
        /**
         * Matches case-insensitively against the stored key or the enum name, so "highlight" and
         * "HIGHLIGHT" both resolve; null or unknown input yields null.
         */
        fun byKey(k: String?) = entries.firstOrNull {
            it.key.equals(k, ignoreCase = true) || it.name.equals(k, ignoreCase = true)
        }
    }
}
