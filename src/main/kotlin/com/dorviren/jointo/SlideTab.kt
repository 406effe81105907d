/*
 * Slide card tabs; each label is computed on every read by passing its stored key to td.
 */
package com.dorviren.jointo

/** Slayt kartı sekmeleri. */
enum class SlideTab(private val tl: String) { ELEMENT("Öğe"), SLIDE("Slayt"), ANIM("Animasyon"), THEME("Tema");
    val label: String get() = td(tl) }
