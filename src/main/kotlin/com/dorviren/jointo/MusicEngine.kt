/*
 * Defines the shared 48 kHz sample rate and formats seconds as minutes:seconds labels, clamping
 * negatives to zero, e.g. 125.5 → "2:05.50".
 */
package com.dorviren.jointo

import java.util.Locale

// ── Sabitler ────────────────────────────────────────────────────────────────
const val MUSIC_SR = 48000

/** 0:00.00 biçiminde süre etiketi. */
fun musicTime(sec: Double): String {
  val s = sec.coerceAtLeast(0.0)
  val m = (s / 60).toInt()
  val r = s - m * 60
  return "%d:%05.2f".format(Locale.ROOT, m, r)
}
