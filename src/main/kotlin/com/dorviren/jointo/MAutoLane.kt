/*
 * An automation lane for one target holds points ordered by bar and round-trips through JSON,
 * keeping other fields of the source object in extra. Callers should call sort after editing
 * points, because valueAt's binary search needs ascending bars. valueAt takes the last point at or
 * before the bar and eases toward the next one using the earlier point's curve.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class MAutoLane(
    var target: String,
    val points: MutableList<MAutoPoint> = mutableListOf(),
    var on: Boolean = true,
    val extra: JSONObject = JSONObject(),
) {
    companion object {
        fun from(o: JSONObject): MAutoLane {
            return MAutoLane(
                o.optString("target"),
                o.optJSONArray("points")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(MAutoPoint::from) }.sortedBy { it.bar }
                        .toMutableList()
                } ?: mutableListOf(),
                o.optBoolean("on", true),
                o,
            )
        }
    }

    fun sort() {
        if (points.size > 1) points.sortBy { it.bar }
    }

    fun copy() =
        MAutoLane(target, points.map(MAutoPoint::copy).toMutableList(), on, copyObjPro(extra))

    fun toJson(): JSONObject = copyObjPro(extra)
        .put("target", target).put("on", on).put("points", JSONArray(points.map(MAutoPoint::toJson)))

    // interpolated value at the given bar; before the first point the first point's value holds
    fun valueAt(bar: Double): Float? {
        if (!on || points.isEmpty()) return null
        if (bar <= points[0].bar) return points[0].v
        var lo = 0
        var hi = points.size - 1
        // Finds the largest index whose bar is at most the given bar; rounding m up keeps lo = m
        // from looping forever when hi is lo + 1.
        while (lo < hi) { val m = (lo + hi + 1) ushr 1; if (points[m].bar <= bar) lo = m else hi = m - 1 }
        val a = points[lo]
        val b = points.getOrNull(lo + 1) ?: return a.v
        val gap = b.bar - a.bar
        if (gap <= 1e-12) return b.v // coincident points: ">= b wins" — avoids 0/0→NaN when bar == a.bar
        val u = ((bar - a.bar) / gap).coerceIn(0.0, 1.0)
        // Example: with a.v 0, b.v 10 and u 0.5, the value is 5 for LINEAR, 0 for STEP, 5 for
        // SMOOTH and 1.25 for EXP.
        val e = when (a.curve) {
            AutoCurve.LINEAR -> u; AutoCurve.STEP -> 0.0
            AutoCurve.SMOOTH -> u * u * (3 - 2 * u); AutoCurve.EXP -> u * u * u
        }
        return (a.v + (b.v - a.v) * e).toFloat()
    }
}
