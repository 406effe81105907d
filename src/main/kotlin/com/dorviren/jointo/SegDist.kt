package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/** Screen distance from p to the segment a–b (to a when the segment has no length). */
internal fun segDist(p: Offset, a: Offset, b: Offset): Float {
    val ab = b - a
    val l2 = ab.x * ab.x + ab.y * ab.y
    if (l2 < 1e-6f) return (p - a).getDistance()
    // t is the projection of p on the line, held to the segment's ends.
    val t = (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / l2).coerceIn(0f, 1f)
    return (p - (a + ab * t)).getDistance()
}
