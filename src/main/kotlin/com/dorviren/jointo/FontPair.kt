/*
 * Heading and body font pair whose label is tl passed through tr on each read.
 */
package com.dorviren.jointo

class FontPair(val heading: String, val body: String, private val tl: String) {
    val label: String get() = tr(tl)
}
