/*
 * Overlay screen positions, each with a label translated by tr from its stored text.
 */
package com.dorviren.jointo

/** Overlay yerleşim yerleri. */
enum class OverlayPlace(private val tl: String) {
    BOTTOM_LEFT("Sol alt"),
    BOTTOM_RIGHT("Sağ alt"),
    FULL("Tam ekran"),
    TOP_LEFT("Sol üst"),
    TOP_RIGHT("Sağ üst"),
    CENTER("Orta");
    val label: String get() = tr(tl)
}
