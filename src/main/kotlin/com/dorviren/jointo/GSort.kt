/*
 * Sort orders, each with a label computed by td from its stored text.
 */
package com.dorviren.jointo

enum class GSort(private val tl: String) {
    POPULAR("Popüler"), TRENDING("Yükselen"), NEWEST("Yeni"), NAME("A–Z");

    val label: String get() = td(tl)
}
