/*
 * Processes stereo buffers in place over the first n samples with three gain bands: low at 200 Hz,
 * mid at the caller's midHz, then high at 5000 Hz, always in that order. Each band is reconfigured
 * on every call before its run loop.
 */
package com.dorviren.jointo

class MusicEq3 {
  /**
   * One instance per channel: index 0 handles l and index 1 handles r.
   */
  private val lowShelves  = Array(2) { Bq() }
  private val peaks       = Array(2) { Bq() }
  private val highShelves = Array(2) { Bq() }

  // Filtre türleri: 0 = alçak raf, 1 = tepe, 2 = yüksek raf.
  fun process(l: FloatArray, r: FloatArray, n: Int,
              low: Float, mid: Float, high: Float, midHz: Float) {
    // A gain of exactly 0 skips both the set and the run calls for that band.
    if (low != 0f) {
      lowShelves[0].set(0, 200.0, low, 0.7)
      lowShelves[1].set(0, 200.0, low, 0.7)
      for (i in 0 until n) { l[i] = lowShelves[0].run(l[i]); r[i] = lowShelves[1].run(r[i]) }
    }
    if (mid != 0f) {
      peaks[0].set(1, midHz.toDouble(), mid, 0.9)
      peaks[1].set(1, midHz.toDouble(), mid, 0.9)
      for (i in 0 until n) { l[i] = peaks[0].run(l[i]); r[i] = peaks[1].run(r[i]) }
    }
    if (high != 0f) {
      highShelves[0].set(2, 5000.0, high, 0.7)
      highShelves[1].set(2, 5000.0, high, 0.7)
      for (i in 0 until n) { l[i] = highShelves[0].run(l[i]); r[i] = highShelves[1].run(r[i]) }
    }
  }
}
