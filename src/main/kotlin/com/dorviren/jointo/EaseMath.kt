package com.dorviren.jointo

import kotlin.math.abs

/**
 * Keyframe eğrilerinin matematiği: kübik Bezier değerlendirme ve otomatik teğet.
 */
object EaseMath {
    /** Varsayılan Bezier (CSS "ease-in-out"). */
    val BEZIER_DEFAULT = floatArrayOf(.42f, 0f, .58f, 1f)

    /**
     * cubic-bezier(x1,y1,x2,y2) değerlendir: u (x) için y döner.
     * t parametresi Newton + ikili aramayla x'ten çözülür (standart yaklaşım).
     */
    fun bezier(u: Float, bz: FloatArray): Float {
        // Out-of-range u returns the endpoint directly, without solving.
        if (u <= 0f) return 0f
        if (u >= 1f) return 1f
        // x1 and x2 are clamped so x(t) is monotonic and t is unique; y is left free, so it may
        // overshoot.
        val x1 = bz[0].coerceIn(0f, 1f).toDouble(); val y1 = bz[1].toDouble()
        val x2 = bz[2].coerceIn(0f, 1f).toDouble(); val y2 = bz[3].toDouble()
        val target = u.toDouble()
        // x = Bx(t) → t çöz (Newton; yakınsamazsa ikili arama)
        var t = target
        repeat(8) {
            val err = cx(x1, x2, t) - target
            if (abs(err) < 1e-6) return cy(y1, y2, t).toFloat()
            val d = dx(x1, x2, t)
            // A near-flat slope would blow up the Newton step; t then stays unchanged and the
            // bisection below decides.
            if (abs(d) < 1e-6) return@repeat
            t = (t - err / d).coerceIn(0.0, 1.0)
        }
        // Bisection runs only when Newton ends more than 1e-5 off; 40 halvings narrow t to about
        // 1e-12.
        if (abs(cx(x1, x2, t) - target) > 1e-5) {
            var lo = 0.0; var hi = 1.0
            repeat(40) {
                t = (lo + hi) / 2
                if (cx(x1, x2, t) < target) lo = t else hi = t
            }
        }
        return cy(y1, y2, t).toFloat()
    }

    /**
     * Otomatik teğet: i. anahtarda k. bileşenin eğimi, komşu anahtarların
     * eğimlerinin ağırlıklı harmonik ortalamasıyla. Uçlarda 0 döner.
     */
    fun autoTangent(keys: List<Key>, i: Int, k: Int): Float {
        // The first and last keys, and keys whose times do not increase, get a flat tangent.
        if (i <= 0 || i >= keys.size - 1) return 0f
        val a = keys[i - 1]; val b = keys[i]; val c = keys[i + 1]
        val h0 = b.t - a.t; val h1 = c.t - b.t
        if (h0 <= 0f || h1 <= 0f) return 0f
        // A component missing in a neighbour takes vb, so that side's slope is 0 and the tangent
        // is 0.
        val vb = b.v.getOrElse(k) { 0f }; val va = a.v.getOrElse(k) { vb }
        val vc = c.v.getOrElse(k) { vb }
        val d0 = (vb - va) / h0; val d1 = (vc - vb) / h1
        if (d0 * d1 <= 0f) return 0f            // yerel tepe/dip → düz teğet
        // For example, h0=h1=1, d0=1 and d1=3 give 6/(3+1) = 1.5.
        return 3f * (h0 + h1) / ((2f * h1 + h0) / d0 + (h1 + 2f * h0) / d1)
    }
    /**
     * Bernstein form with fixed endpoints 0 and 1.
     */
    private fun cx(x1: Double, x2: Double, t: Double) = 3*(1-t)*(1-t)*t*x1 + 3*(1-t)*t*t*x2 + t*t*t
    private fun cy(y1: Double, y2: Double, t: Double) = 3*(1-t)*(1-t)*t*y1 + 3*(1-t)*t*t*y2 + t*t*t
    private fun dx(x1: Double, x2: Double, t: Double) =
        3*(1-t)*(1-t)*x1 + 6*(1-t)*t*(x2-x1) + 3*t*t*(1-x2)
}
