package com.dorviren.jointo

import com.dorviren.jointo.gfx.Color
import org.json.JSONObject

/** One reported issue. [frame] is an output frame; -1 means it is not tied to a frame. */
class A11yFinding(
  val kind: A11yKind,
  val sev: A11ySev,
  val message: String,
  val frame: Int = -1,
  val layer: Int = -1,
  val elementId: String? = null,
  val fxId: String? = null,
  val fix: A11yFixKind? = null,
  val value: Double = Double.NaN,
  /** Background colour the finding was measured against. */
  val bg: Int = Color.TRANSPARENT,
  /** Suggested replacement; empty when there is none. */
  val suggestion: String = "",
) {
  fun toJson(): JSONObject {
    val o = JSONObject()
      .put("kind", kind.key)
      .put("severity", sev.key)
      .put("message", message)
    // Negative frame means not tied to a frame, so the key is left out; layer, bg and suggestion
    // are never written.
    if (frame >= 0) o.put("frame", frame)
    elementId?.let { o.put("element_id", it) }
    fxId?.let { o.put("effect_id", it) }
    fix?.let { o.put("fix", it.name.lowercase()) }
    // Rounded to two decimals, e.g. 4.4967 becomes 4.5; NaN means no value and is omitted.
    if (!value.isNaN()) o.put("value", Math.round(value * 100) / 100.0)
    return o
  }
}
