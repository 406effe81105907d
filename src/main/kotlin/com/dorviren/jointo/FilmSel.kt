package com.dorviren.jointo

/** selected element. */
sealed class FilmSel {
  /**
   * Data classes, so two selections of the same id compare equal.
   */
  data class Clip(val id: String) : FilmSel()
  data class Voice(val i: Int) : FilmSel()
  /**
   * Carries no id or index.
   */
  data object Music : FilmSel()
  /** Overlay id. */
  data class Over(val id: String) : FilmSel()
  /** Selected text id. */
  data class Text(val id: String) : FilmSel()
}
