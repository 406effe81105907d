/*
 * Enumerates the built-in puppets, each with a display label, a description key and a pro flag set
 * only for BEAR, FROG, ASTRO and DINO.
 */
package com.dorviren.jointo

/** Yerleşik kuklalar. */
enum class PuppetKind(val label: String, private val descKey: String, val pro: Boolean = false) {
  PITIR("Pıtır",    "Rengârenk keçe çocuk"),
  CAT  ("Mırmır",   "Turuncu kedi"),
  ROBO ("Robo",     "Sevimli robot"),
  BEAR ("Pofuduk",  "Yumuşacık ayıcık", pro = true),
  FROG ("Vırak",    "Koca gözlü kurbağa", pro = true),
  ASTRO ("Yıldız",  "Minik astronot",    pro = true),
  DINO  ("Dino",    "Dikenli dinozor",   pro = true);

  /**
   * The key is passed through tr on every read.
   */
  val desc: String get() = tr(descKey)
}
