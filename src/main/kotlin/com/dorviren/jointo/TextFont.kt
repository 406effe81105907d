/*
 * Font choices for text; each label passes its stored name through tr.
 */
package com.dorviren.jointo

enum class TextFont(private val tl: String) {
    ROUND("Yuvarlak"), HAND("El yazısı"), SERIF("Klasik"), MONO("Daktilo");
    val label: String get() = tr(tl)
}
