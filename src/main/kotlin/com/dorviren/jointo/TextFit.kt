/*
 * Text-fitting modes, each with a fixed key and a label passed through tr.
 */
package com.dorviren.jointo

enum class TextFit(private val tl: String, val key: String) {
    GROW("Kutuyu metne uydur", "grow"),
    SHRINK("Kutuya sığdır", "shrink"),
    FIXED("Sabit", "fixed");
    val label: String get() = tr(tl)
}
