/*
 * Turns a path's XZ control points into a sampled Catmull-Rom polyline, measures it and maps a
 * distance or a scene time to a ground-plane position and unit tangent. poly builds each polyline
 * once, caches it with its cumulative arc lengths and shares it with length and pointAt. at turns
 * time into distance, then calls pointAt. The cache is shared across threads under a lock and
 * emptied once it holds more than 64 entries.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Vyhodnocení trasy v rovině XZ. */
object PathEval {

    /** Catmull-Rom (otevřený, krajní body zdvojené), perSeg vzorků na segment.
     *  Vrací dvojice XZ za sebou. */
    fun polyline(pts: List<FloatArray>, perSeg: Int = 16): FloatArray {
        // With fewer than two points the result is empty, so length returns 0 and pointAt returns
        // the origin with a +Z tangent.
        if (pts.size < 2) return FloatArray(0)
        val out = ArrayList<Float>()
        for (i in 0 until pts.size - 1) {
            // Clamping the indices repeats the end points, so the first segment uses p1 as p0 and
            // the last uses p2 as p3.
            val p0 = pts[max(0, i - 1)]; val p1 = pts[i]
            val p2 = pts[i + 1]; val p3 = pts[min(pts.size - 1, i + 2)]
            for (s in 0 until perSeg) {
                // t goes from 0 to (perSeg-1)/perSeg and never reaches 1, so a segment's end is
                // the next segment's start. For example, 3 points with perSeg 16 give 2·16 samples
                // plus the final point, 33 pairs.
                val t = s.toFloat() / perSeg; val t2 = t * t; val t3 = t2 * t
                for (k in 0..1) {
                    out.add(0.5f * (2 * p1[k] + (-p0[k] + p2[k]) * t
                        + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t2
                        + (-p0[k] + 3 * p1[k] - 3 * p2[k] + p3[k]) * t3))
                }
            }
        }
        // This adds the closing sample that t=1 would have produced.
        out.add(pts.last()[0]); out.add(pts.last()[1])
        return out.toFloatArray()
    }

    private class Poly(val key: String, val points: FloatArray, val cumulative: FloatArray)
    private val polys = HashMap<String, Poly>()

    private fun poly(path: PathModel): Poly {
        /**
         * The key depends only on the points, which are polyline's only input, so paths with equal
         * points share an entry.
         */
        val key = path.pts.joinToString(";") { "${it[0]},${it[1]}" }
        /**
         * The polyline is built outside the lock, so callers running at the same time may each
         * compute it. The later store replaces the earlier one, and the content is equal.
         */
        synchronized(polys) { polys[key]?.let { return it } }
        val p = polyline(path.pts)
        val n = p.size / 2
        val cum = FloatArray(n)
        for (i in 1 until n) {
            val dx = p[i * 2] - p[i * 2 - 2]; val dy = p[i * 2 + 1] - p[i * 2 - 1]
            // cum[i] is the arc length from the first sample to sample i, and cum[0] stays 0.
            cum[i] = cum[i - 1] + sqrt(dx * dx + dy * dy)
        }
        val r = Poly(key, p, cum)
        synchronized(polys) { if (polys.size > 64) polys.clear(); polys[key] = r }
        return r
    }

    fun length(path: PathModel): Float = poly(path).cumulative.lastOrNull() ?: 0f

    /** Pozice + tečna ve vzdálenosti s podél lomené čáry. */
    fun pointAt(path: PathModel, s: Float): Pair<Vec3, Vec3> {
        val pl = poly(path); val cum = pl.cumulative
        var idx = 1; val n = cum.size
        if (n < 2) return Pair(Vec3(), Vec3(0f, 0f, 1f))
        // Distances outside the path are clamped to its ends.
        val ss = s.coerceIn(0f, cum[n - 1])
        // For ss=0 this finds index 0, which the next line moves to the first segment.
        idx = cum.indexOfFirst { it >= ss }
        if (idx <= 0) idx = 1
        if (idx >= n) idx = n - 1
        val aLen = cum[idx] - cum[idx - 1]
        // A zero-length segment, from repeated points, divides by 1 instead of 0.
        val seg = if (aLen > 1e-6f) aLen else 1f
        val u = ((ss - cum[idx - 1]) / seg).coerceIn(0f, 1f)
        val x = pl.points[idx * 2 - 2] + (pl.points[idx * 2] - pl.points[idx * 2 - 2]) * u
        val z = pl.points[idx * 2 - 1] + (pl.points[idx * 2 + 1] - pl.points[idx * 2 - 1]) * u
        // The tangent is the segment's direction, so it is constant along each segment.
        val tx = pl.points[idx * 2] - pl.points[idx * 2 - 2]
        val tz = pl.points[idx * 2 + 1] - pl.points[idx * 2 - 1]
        return Pair(Vec3(x, 0f, z), Vec3(tx, 0f, tz).normalized())
    }

    /** Pozice+tečna ve scénickém čase t — převod t→s: při even integrací
     *  rychlosti klipu po krocích 1/30 s, jinak lineárně v okně (volitelně smoothstep). */
    fun at(ac: ActorModel, a: GltfAsset, t: Float): Pair<Vec3, Vec3> {
        val path = ac.path!!
        val len = length(path)
        val s: Float
        if (path.even) {
            var acc = 0f
            var tau = path.start
            val dt = 1f / 30f
            var frozenRate = -1f
            // If t is at or before path.start, no step runs and s is 0. The last step is cut to
            // the time left.
            while (tau < t - 1e-6f) {
                val d = min(dt, t - tau)
                // Speed is sampled at the middle of each step.
                val clip = Scene3DEval.clipAt(ac, tau + d / 2)?.clip
                val v = if (clip != null) Scene3DEval.clipSpeed(clip, a, ac.scale) else 0f
                if (v <= 0f) {
                    // klip bez rychlosti — náhradní rychlost = délka trasy / šířka okna
                    if (frozenRate < 0f) frozenRate = len / max(0.1f, path.end - path.start)
                    acc += frozenRate * d
                } else acc += v * d
                tau += d
            }
            s = acc
        } else {
            // The window is floored at 0.05 s. With start 0, end 4 and t 1: lin is 0.25, and
            // smoothstep gives 0.0625·2.5 = 0.15625.
            val lin = ((t - path.start) / max(0.05f, path.end - path.start)).coerceIn(0f, 1f)
            val u = if (path.smooth) lin * lin * (3f - 2f * lin) else lin
            s = len * u
        }
        // Integrated speed can run past the end, so s is clamped to the length.
        return pointAt(path, s.coerceIn(0f, len))
    }

    /** Přirozené trvání trasy při rychlosti klipu na startu (sekundy).
     *  Bez klipu nebo s klipem bez rychlosti → šířka okna. */
    fun naturalDuration(ac: ActorModel, a: GltfAsset): Float {
        val path = ac.path ?: return 0f
        val clip = Scene3DEval.clipAt(ac, path.start)?.clip ?: return path.end - path.start
        val v = Scene3DEval.clipSpeed(clip, a, ac.scale)
        return if (v > 0f) length(path) / v else path.end - path.start
    }
}
