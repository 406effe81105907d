package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Vec3

/**
 * Where the ray ro + rd·t first enters the axis-aligned box lo–hi: the distance t along rd, 0 when
 * ro is inside the box, or null when the ray misses it or the box lies behind ro.
 */
internal fun rayBox(ro: Vec3, rd: Vec3, lo: Vec3, hi: Vec3): Float? {
    var tNear = Float.NEGATIVE_INFINITY
    var tFar = Float.POSITIVE_INFINITY
    for (k in 0..2) {
        val o = when (k) { 0 -> ro.x; 1 -> ro.y; else -> ro.z }
        val d = when (k) { 0 -> rd.x; 1 -> rd.y; else -> rd.z }
        val a = when (k) { 0 -> lo.x; 1 -> lo.y; else -> lo.z }
        val b = when (k) { 0 -> hi.x; 1 -> hi.y; else -> hi.z }
        if (kotlin.math.abs(d) < 1e-8f) {
            // Parallel to this slab: it either always or never lies between its planes.
            if (o < a || o > b) return null
            continue
        }
        var t1 = (a - o) / d
        var t2 = (b - o) / d
        if (t1 > t2) { val s = t1; t1 = t2; t2 = s }
        tNear = maxOf(tNear, t1)
        tFar = minOf(tFar, t2)
        if (tNear > tFar) return null
    }
    if (tFar < 0f) return null
    return tNear.coerceAtLeast(0f)
}
