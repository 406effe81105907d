package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * LUFS (ITU-R BS.1770 entegre), örnek tepe ve RMS ölçümü.
 * Önişleme K filtresi: yüksek raf (~+4 dB 1.68 kHz) + RLB yüksek geçiren
 * (38 Hz). Entegre ölçüm için %75 örtüşmeli 400 ms bloklar (BS.1770 gating:
 * mutlak -70 LUFS eşiği, sonra göreli -10 LU eşiği).
 */
object DjMeter {

    internal fun kFilters(sr: Int): Pair<DjBiquad, DjBiquad> =
        DjBiquad().highShelf(1681.97, 3.99984, 0.7072, sr) to
            DjBiquad().hp(38.135, 0.5003, sr)

    fun lufs(l: FloatArray, r: FloatArray, sr: Int = DJ_SR): Double {
        val (kHigh, kHp) = kFilters(sr)
        val n = min(l.size, r.size)
        val ml = FloatArray(n)
        val mr = FloatArray(n)
        for (i in 0 until n) {
            ml[i] = kHp.l(kHigh.l(l[i]))
            mr[i] = kHp.r(kHigh.r(r[i]))
        }
        val blockSize = (0.400 * sr).toInt()
        // A quarter-block hop gives 75% overlap. At 44100 Hz that is a 17640-sample block and a
        // 4410-sample hop.
        val hop = blockSize / 4
        val blocks = mutableListOf<Double>()
        var pos = 0
        // Input shorter than one block produces no blocks and returns -70.
        while (pos + blockSize <= n) {
            var z = 0.0
            for (i in pos until pos + blockSize) {
                z += ml[i] * ml[i] + mr[i] * mr[i]
            }
            blocks.add(z / blockSize)
            pos += hop
        }
        // Absolute gate. The relative threshold is 10 LU below the loudness of the mean block
        // energy, not the mean of loudness values.
        val abs = blocks.filter { loudness(it) > -70.0 }
        if (abs.isEmpty()) return -70.0
        val rel = loudness(abs.average()) - 10.0
        val gated = abs.filter { loudness(it) > rel }
        // If the relative gate removes every block, the absolute-gated blocks are used.
        return loudness((if (gated.isEmpty()) abs else gated).average())
    }

    /**
     * The 1e-12 floor keeps log10 finite, so silence reads -120.691.
     */
    private fun loudness(z: Double): Double =
        -0.691 + 10.0 * log10(z.coerceAtLeast(1e-12))

    /** Örneklem tepe değeri (dBFS). */
    fun peakDb(l: FloatArray, r: FloatArray): Double {
        var m = 0f
        for (v in l) m = max(m, abs(v))
        for (v in r) m = max(m, abs(v))
        return 20.0 * log10(m.toDouble().coerceAtLeast(1e-9))
    }

    /** RMS (dBFS). */
    fun rmsDb(x: FloatArray, from: Int = 0, to: Int = x.size): Double {
        var s = 0.0
        for (i in from until to) s += x[i] * x[i]
        // An empty range divides by 1 and gives mean 0, which reads -180 dB.
        val mean = s / (to - from).coerceAtLeast(1)
        return 10.0 * log10(mean.coerceAtLeast(1e-18))
    }
}
