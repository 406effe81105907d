/*
 * Groups the findings of one check with counts of what was scanned, and serialises them to JSON,
 * recomputing the error, warning and info tallies from the findings each time.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class A11yReport(
  val findings: List<A11yFinding>,
  /** The bar these findings were graded against. */
  val level: String,
  val checkedTexts: Int,
  val checkedFrames: Int,
  val maxFlashes: Float,
) {
  /**
   * Recounted on every access, so the totals stay consistent with findings.
   */
  val errors: Int get() = findings.count { it.sev == A11ySev.ERROR }
  val warnings: Int get() = findings.count { it.sev == A11ySev.WARN }
  fun toJson(): JSONObject = JSONObject()
    .put("level", level)
    .put("errors", errors)
    .put("warnings", warnings)
    .put("info", findings.count { it.sev == A11ySev.INFO })
    .put("texts_checked", checkedTexts)
    .put("frames_scanned", checkedFrames)
    .put("max_flashes_per_second", maxFlashes.toDouble())
    .put("findings", JSONArray().also { a -> findings.forEach { a.put(it.toJson()) } })
}
