/*
 * Enumerates freehand brushes, each showing its label translated through tr.
 */
package com.dorviren.jointo

/** Serbest çizim fırçaları. */
enum class Brush(private val tl: String) {
    PEN("Kalem"), INK("Mürekkep"), MARKER("Marker"), PASTEL("Pastel"), NEON("Neon"), SPRAY("Sprey"), WATER("Sulu boya");
    val label get() = tr(tl)
}
