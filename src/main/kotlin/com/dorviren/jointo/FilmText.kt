package com.dorviren.jointo

import java.util.UUID
import org.json.JSONObject

/** One text item, shown from start for length.
 *  extra: raw JSON of keys the model does not understand, kept but not displayed. */
class FilmText(
  var text: String,
  var start: Float,
  var length: Float = 3f,
  var style: FilmTextStyle = FilmTextStyle.TITLE,
  var sub: String = "",
  var color: Int = 0xFF6C4DF5.toInt(),
  val id: String = UUID.randomUUID().toString().take(8),
  /** Id of the source this text came from, if any. */ var source: String? = null,
) {
  var anim: ElemAnim? = null
  var tfx: TextFx? = null
  /** Typography overrides; null = default. */
  var fontId: String? = null
  /** Where the font named by fontId comes from. */
  var fontSrc: String? = null
  var weight: Int? = null
  var size: Float? = null
  var align: Int? = null
  var lineH: Float? = null
  var textColor: Int? = null
  /** Unknown keys, kept as raw JSON. */
  var extra: JSONObject? = null
  /**
   * Computed on each read, so it follows later changes to start or length; e.g. start 2, length 3
   * gives 5.
   */
  val end get() = start + length

  /** True when any typography field is set. */
  val hasTypo: Boolean get() = fontId != null || weight != null || size != null || align != null || lineH != null || textColor != null

  /** Copy with a new id; anim/tfx/extra are deep-copied. */
  fun copyText(): FilmText = FilmText(text, start, length, style, sub, color, source = source).also {
    // Each copy gets its own anim and tfx, so editing the copy leaves this item's unchanged.
    it.anim = anim?.copy()
    it.tfx = tfx?.copy()
    // deep copy of extra
    it.extra = extra?.let { j -> JSONObject(j.toString()) }
    // carry over the typography overrides
    it.fontId = fontId
    // fontSrc is carried with fontId, so the copy's font resolves from the same place.
    it.fontSrc = fontSrc
    it.weight = weight
    it.size = size
    it.align = align
    it.lineH = lineH
    it.textColor = textColor
  }
}
