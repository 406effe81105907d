/*
 * Lists layer blend modes, and each label passes its key through tr when read.
 */
package com.dorviren.jointo

enum class LayerBlend(private val key: String) {
    NORMAL("Normal"),
    MULTIPLY("Çarp"),
    SCREEN("Ekran"),
    OVERLAY("Kaplama"),
    ADD("Parlat");

    val label: String get() = tr(key)
}
