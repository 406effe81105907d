/*
 * Defines two drawing styles, each with a lookup key and a label translated through tr.
 */
package com.dorviren.jointo

/** Çizim stili: keçe veya düz. */
enum class ChartStyle(val key: String, private val tl: String) {
  FELT("felt", "Keçe"),
  FLAT("flat", "Düz");

  val label: String get() = tr(tl)
  /**
   * The key match is case-sensitive, and a null or unknown key returns null.
   */
  companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } }
}
