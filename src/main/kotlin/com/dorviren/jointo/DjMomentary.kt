package com.dorviren.jointo

/**
 * Canlı Momentary (MOM) LUFS sayacı — 400 ms kayan pencere, BS.1770 K
 * ağırlıklı, kapısız.
 */
class DjMomentary {

    private val filters: Pair<DjBiquad, DjBiquad> = DjMeter.kFilters(DJ_SR)
    /**
     * 0.4 s × 44100 = 17640 samples, matching the fixed 44100 Hz K filters.
     */
    private val win = 17_640 // 400 ms
    private val squares = DoubleArray(win)
    private var index = 0
    private var sum = 0.0

    /** n örnek işler; anlık MOM değerini LUFS cinsinden verir. */
    fun process(l: FloatArray, r: FloatArray, n: Int): Double {
        for (k in 0 until n) {
            val mlv = filters.second.l(filters.first.l(l[k]))
            val mrv = filters.second.r(filters.first.r(r[k]))
            val sq = (mlv * mlv + mrv * mrv).toDouble()
            // Running sum over the ring. Until 400 ms have passed, the initial zeros still count,
            // so the reading starts low.
            sum += sq - squares[index]
            squares[index] = sq
            index = (index + 1) % win
        }
        // Divides by the full window even before it has filled.
        val z = sum / win
        return -0.691 + 10.0 * kotlin.math.log10(z.coerceAtLeast(1e-12))
    }
}
