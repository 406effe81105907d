package com.dorviren.jointo

/** Şekil aracının türleri; noktalar ShapeGen'de üretilir. */
enum class ShapeKind(private val tl: String) {
    LINE("Çizgi"), CIRCLE("Daire"), RECT("Kare"), STAR("Yıldız");
    /**
     * The label goes through tr on every read rather than being stored.
     */
    val label get() = tr(tl)
}
