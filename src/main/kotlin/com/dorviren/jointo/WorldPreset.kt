/*
 * Multipliers for preset world sizes. For example, WIDE4 is four frames wide and one frame high,
 * and the label is translated on each read.
 */
package com.dorviren.jointo

/** Dünya dikdörtgeni şablonları (genişlik/yükseklik çarpanı). */
enum class WorldPreset(private val labelKey: String, val wm: Float, val hm: Float) {
    FRAME("Çerçeve kadar", 1f, 1f),
    X2("2×", 2f, 2f),
    WIDE4("4× geniş", 4f, 1f),
    WIDE8("8× geniş", 8f, 1f);

    val label: String get() = tr(labelKey)
}
