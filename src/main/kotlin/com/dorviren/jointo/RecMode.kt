/*
 * Recording target modes, each pairing a key with a translatable label.
 */
package com.dorviren.jointo

enum class RecMode(val key: String, private val labelKey: String) {
    SCREEN("screen", "Tüm ekran"),
    WINDOW("window", "Pencere"),
    REGION("region", "Bölge");

    val label: String get() = tr(labelKey)
}
