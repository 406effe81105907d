/*
 * Lists the kinds of accessibility finding, each with a stable key written into finding JSON and a
 * display label that is passed through tr on every read.
 */
package com.dorviren.jointo

enum class A11yKind(val key: String, private val tl: String) {
  CONTRAST("contrast", "Yaz\u0131 kontrast\u0131"),
  SMALL_TEXT("small_text", "\u00c7ok k\u00fc\u00e7\u00fck yaz\u0131"),
  CAPTIONS("captions", "Altyaz\u0131"),
  ALT_TEXT("alt_text", "Alternatif metin"),
  FLASH("flash", "Yan\u0131p s\u00f6nme"),
  SHAKE("shake", "H\u0131zl\u0131 sars\u0131nt\u0131"),
  COLORBLIND("colorblind", "Renk k\u00f6rl\u00fc\u011f\u00fc");

  val label get() = tr(tl)
}
