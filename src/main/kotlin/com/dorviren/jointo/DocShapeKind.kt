/*
 * Shape kinds, where each label is computed on every read from the kind's stored text.
 */
package com.dorviren.jointo

enum class DocShapeKind(private val tl: String) { RECT("Dikdörtgen"), ROUND("Yuvarlak köşe"), ELLIPSE("Elips"), TRIANGLE("Üçgen"), LINE("Çizgi"), ARROW("Ok"), STAR("Yıldız"), HIGHLIGHT("Vurgu"), COVER("Beyaz örtü");
    val label get() = td(tl) }
