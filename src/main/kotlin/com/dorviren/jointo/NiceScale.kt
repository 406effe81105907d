package com.dorviren.jointo

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** "Nice number" eksen ölçeği: tick'ler yuvarlak sayılardan üretilir. */
object NiceScale {

    /** x için en yakın yuvarlak sayı. round=true → tick adımı. */
    fun nice(x: Double, round: Boolean): Double {
        // Zero, negative or NaN input falls back to 1.0, so the result is always positive.
        if (x <= 0 || x.isNaN()) return 1.0
        val e = floor(log10(x))
        val f = x / 10.0.pow(e)
        // With round, x snaps to the nearest nice value; otherwise to the smallest nice value not
        // below x. E.g. x=32 gives 25 with round, 50 without.
        val nf = if (round) {
            when {
                f < 1.5 -> 1.0
                f < 2.25 -> 2.0
                f < 3.5 -> 2.5
                f < 7.5 -> 5.0
                else -> 10.0
            }
        } else {
            when {
                f <= 1.0 -> 1.0
                f <= 2.0 -> 2.0
                f <= 2.5 -> 2.5
                f <= 5.0 -> 5.0
                else -> 10.0
            }
        }
        return nf * 10.0.pow(e)
    }

    /**
     * [lo0, hi0] aralığı için tick'li ölçek. lo0>hi0 ise takas edilir.
     * İstenen tick adedine (n) en yakın "nice" adım seçilir.
     */
    fun of(lo0: Double, hi0: Double, n: Int = 5): Scale {
        var lo = min(lo0, hi0)
        var hi = max(lo0, hi0)
        if (lo.isNaN() || hi.isNaN()) { lo = 0.0; hi = 1.0 }
        if (hi - lo < 1e-12) {
            // Düz/sıfır aralık: aralığı sıfıra kadar genişlet
            if (hi == 0.0) hi = 1.0 else if (hi > 0) lo = 0.0 else hi = 0.0
        }
        // E.g. lo=3, hi=97, n=5: range 100, step 20, scale 0..100 with six ticks.
        val range = nice(hi - lo, false)
        val step = nice(range / n.coerceAtLeast(1), true)
        val niceMin = floor(lo / step) * step
        // The 1e-9 keeps float noise from pushing a hi already on a step one step higher.
        val niceMax = ceil(hi / step - 1e-9) * step
        return Scale(niceMin, niceMax, step)
    }

    class Scale(val min: Double, val max: Double, val step: Double) {
        val ticks: List<Double>
            get() {
                val out = ArrayList<Double>()
                var v = min
                var guard = 0
                // The tolerance keeps the last tick despite accumulated error; guard caps the list
                // at 64 ticks.
                while (v <= max + step * 1e-6 && guard++ < 64) {
                    out.add(Math.round(v / step) * step) // 0.1+0.2 gürültüsünü temizle
                    v += step
                }
                return out
            }
    }
}
