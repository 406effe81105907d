package com.dorviren.jointo

/**
 * Canlı stereo bir akışla beslenir ve EBU R128 değerlerini izler:
 * - **MOMENTARY** LUFS (400 ms),
 * - **SHORT** LUFS (3 sn), ~100 ms'de bir güncellenir.
 * Çevrimdışı ölçümle aynı K-filtresini kullanır ([MusicLoudness]).
 */
class MusicLiveMeter {
    /**
     * Each channel has its own filter pair because the biquads keep state between samples.
     */
    private val l1: Bq
    private val l2: Bq
    init { MusicLoudness.kFilters().let { l1 = it.first; l2 = it.second } }
    private val r1: Bq
    private val r2: Bq
    init { MusicLoudness.kFilters().let { r1 = it.first; r2 = it.second } }
    /**
     * The block size and the K-filter coefficients both assume 48 kHz input.
     */
    private val step = 4800                       // 100 ms at 48 kHz
    /**
     * Until 30 blocks have been pushed, the empty slots count as silence in shortTerm.
     */
    private val ring = DoubleArray(30)            // last ~3 s of 100 ms blocks
    private var ringIndex = 0
    private var sumSquares = 0.0
    private var cnt = 0

    /**
     * push writes these values and other threads may read them.
     */
    @Volatile var momentary = -120.0; private set
    @Volatile var shortTerm = -120.0; private set

    fun push(l: FloatArray, r: FloatArray, n: Int) {
        for (s in 0 until n) {
            val a = l2.runD(l1.runD(l[s].toDouble()))
            val b = r2.runD(r1.runD(r[s].toDouble()))
            sumSquares += a * a + b * b
            cnt++
            if (cnt >= step) {
                // Each slot holds the mean square of a block, with both channels added together.
                ring[ringIndex] = sumSquares / step
                ringIndex = (ringIndex + 1) % ring.size
                sumSquares = 0.0; cnt = 0
                var m400 = 0.0
                // Kotlin % can be negative, so the index is wrapped twice to stay in 0..29.
                for (k in 1..4) m400 += ring[((ringIndex - k) % ring.size + ring.size) % ring.size]
                momentary = MusicLoudness.lufs(m400 / 4.0)
                shortTerm = MusicLoudness.lufs(ring.average())
            }
        }
    }
}
