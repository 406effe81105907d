/*
 * Lists the supported chart types, each with a lookup key, a label translated through tr, an axes
 * flag and a default aspect ratio. The horizontal, stacked and radial flags group related types.
 */
package com.dorviren.jointo

/** Desteklenen grafik türleri. */
enum class ChartType(val key: String, private val tl: String, val axes: Boolean, val defAspect: Float) {
  /**
   * 1.3333334f is the float closest to 4/3.
   */
  BAR("bar", "Sütun", true, 1.3333334f),
  HBAR("hbar", "Yatay çubuk", true, 1.3333334f),
  STACK("stack", "Yığılmış sütun", true, 1.3333334f),
  HSTACK("hstack", "Yığılmış çubuk", true, 1.3333334f),
  LINE("line", "Çizgi", true, 1.3333334f),
  AREA("area", "Alan", true, 1.3333334f),
  PIE("pie", "Pasta", false, 1.15f),
  DONUT("donut", "Halka", false, 1.15f),
  SCATTER("scatter", "Dağılım", true, 1.3333334f),
  PROGRESS("progress", "İlerleme", false, 2.2f),
  GAUGE("gauge", "Ölçer", false, 1.35f),
  TABLE("table", "Tablo", false, 1.4f);

  val label: String get() = tr(tl)

  val horizontal get() = this == HBAR || this == HSTACK
  val stacked get() = this == STACK || this == HSTACK
  val radial get() = this == PIE || this == DONUT

  companion object {
    /**
     * Matches either the key or the enum name, ignoring case, so "Bar" gives BAR. A null or
     * unknown input gives null.
     */
    fun of(k: String?) = entries.firstOrNull { it.key.equals(k, ignoreCase = true) || it.name.equals(k, ignoreCase = true) }
  }
}
