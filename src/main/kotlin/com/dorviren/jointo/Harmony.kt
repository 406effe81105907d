package com.dorviren.jointo

/** Renk uyumu kuralları; [label] kuralın çevrilmiş adıdır. */
enum class Harmony(private val tl: String) {
    COMPLEMENTARY("Tamamlayıcı"),
    ANALOGOUS("Analog"),
    TRIADIC("Üçlü"),
    SPLIT("Ayrık tamamlayıcı"),
    MONO("Tek renk");

    /**
     * Computed on every read, so the label follows the current language.
     */
    val label: String get() = tr(tl)
}
