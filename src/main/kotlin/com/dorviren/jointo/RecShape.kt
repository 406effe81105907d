/*
 * Camera overlay shapes, each with a frame shape string and a translated label.
 */
package com.dorviren.jointo

enum class RecShape(val frameShape: String, private val labelKey: String) {
    CIRCLE("oval", "Daire"),
    ROUNDED("rrect", "Yuvarlak kare");

    val label: String get() = tr(labelKey)
}
