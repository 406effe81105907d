/*
 * Geometry for polylines stored as flat interleaved x,y arrays. cumulative builds an arc-length
 * table that at and tangent need alongside the same points, so at can sample a point by distance
 * and tangent can derive a heading from two nearby samples. smooth cleans up raw drawn input by
 * dropping close points, rounding corners and thinning the result.
 */
package com.dorviren.jointo

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

object PathGeom {
    /** Kumulatif yay-boyu; index n-1 = toplam uzunluk. */
    fun cumulative(p: FloatArray): FloatArray {
        val n = p.size / 2
        // Sized at least 1, so empty input yields [0] and length returns 0 instead of failing.
        // Points (0,0),(3,4),(3,10) give [0,5,11].
        val c = FloatArray(max(1, n))
        for (i in 1 until n) c[i] = c[i - 1] + hypot(p[i * 2] - p[i * 2 - 2], p[i * 2 + 1] - p[i * 2 - 1])
        return c
    }

    fun length(p: FloatArray): Float = cumulative(p).last()

    /** Yay-boyu s'deki nokta: ikili arama + dogrusal lerp. */
    fun at(p: FloatArray, c: FloatArray, s: Float): FloatArray {
        val n = c.size
        if (n < 2) return floatArrayOf(if (0 < p.size) p[0] else 0f, if (1 < p.size) p[1] else 0f)
        val t = s.coerceIn(0f, c[n - 1])
        var lo = 0
        var hi = n - 1
        // Ends with hi = lo+1 and c[lo] <= t. With c=[0,5,11] and s=8: lo=1, hi=2, u=3/6, giving
        // (3,7).
        while (hi - lo > 1) { val m = (lo + hi) / 2; if (c[m] <= t) lo = m else hi = m }
        val seg = c[hi] - c[lo]
        // A zero-length segment from duplicate points takes u=0 to avoid dividing by zero.
        val u = if (seg <= 0f) 0f else (t - c[lo]) / seg
        return floatArrayOf(p[lo * 2] + (p[hi * 2] - p[lo * 2]) * u, p[lo * 2 + 1] + (p[hi * 2 + 1] - p[lo * 2 + 1]) * u)
    }

    /** Anlik hareket yonu (derece). Kapali rotada s wrap'lenir -> baslangic/bitis
     *  dikisinde tangent sicramaz. */
    fun tangent(p: FloatArray, c: FloatArray, s: Float, closed: Boolean = false): Float {
        val len = c.last()
        // The half-window is 1% of the length kept between 0.5 and 6; length 200 gives 2, and
        // length 1000 gives 6.
        val w = (len * 0.01f).coerceIn(0.5f, 6f)
        val a = at(p, c, wrap(closed, len, s - w))
        val b = at(p, c, wrap(closed, len, s + w))
        return Math.toDegrees(atan2((b[1] - a[1]).toDouble(), (b[0] - a[0]).toDouble())).toFloat()
    }

    /**
     * An open path clamps to its ends. A closed path uses a positive modulo, so with length 100,
     * -3 becomes 97.
     */
    private fun wrap(closed: Boolean, len: Float, x: Float): Float =
        if (!closed || len <= 0f) x.coerceIn(0f, len) else ((x % len) + len) % len

    /** Cizim yumusatma: yakin noktalari at (minStep alti) + iterations kez Chaikin;
     *  sonuc en fazla ~maxPts noktaya seyreltilir. */
    fun smooth(raw: FloatArray, minStep: Float, iterations: Int = 2, maxPts: Int = 400): FloatArray {
        val n = raw.size / 2
        // A copy is returned, so the result never aliases the caller's array.
        if (n < 2) return raw.copyOf()
        val kept = ArrayList<Float>()
        kept.add(raw[0]); kept.add(raw[1])
        for (i in 1 until n) {
            val x = raw[i * 2]
            val y = raw[i * 2 + 1]
            val dx = x - kept[kept.size - 2]
            val dy = y - kept[kept.size - 1]
            // A point closer than minStep to the last kept one is dropped. The final point is kept
            // anyway, replacing the last kept point, or appended when only the first point is
            // kept.
            if (hypot(dx, dy) >= minStep) { kept.add(x); kept.add(y) }
            else if (i == n - 1 && kept.size > 2) { kept[kept.size - 2] = x; kept[kept.size - 1] = y }
            else if (i == n - 1) { kept.add(x); kept.add(y) }
        }
        var p = kept.toFloatArray()
        repeat(iterations) {
            val m = p.size / 2
            // A Chaikin pass needs at least 3 points. It swaps each segment for its 1/4 and 3/4
            // points and keeps both ends, so m points become 2m; 3 points become 6.
            if (m >= 3) {
                val o = ArrayList<Float>(m * 4)
                o.add(p[0]); o.add(p[1])
                for (i in 0 until m - 1) {
                    val ax = p[i * 2]
                    val ay = p[i * 2 + 1]
                    val bx = p[i * 2 + 2]
                    val by = p[i * 2 + 3]
                    o.add(ax * 0.75f + bx * 0.25f); o.add(ay * 0.75f + by * 0.25f)
                    o.add(ax * 0.25f + bx * 0.75f); o.add(ay * 0.25f + by * 0.75f)
                }
                o.add(p[p.size - 2]); o.add(p[p.size - 1])
                p = o.toFloatArray()
            }
        }
        val m = p.size / 2
        if (m <= maxPts) return p
        // Her k'inci noktayi al; son nokta korunur.
        val k = ceil(m.toFloat() / maxPts).toInt()
        val o = ArrayList<Float>()
        for (i in 0 until m step k) { o.add(p[i * 2]); o.add(p[i * 2 + 1]) }
        // The last point is added only when the stride skipped it.
        if ((m - 1) % k != 0) { o.add(p[p.size - 2]); o.add(p[p.size - 1]) }
        return o.toFloatArray()
    }
}
