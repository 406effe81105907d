package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import com.dorviren.jointo.scene3d.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Screen distance from p to the gizmo ring of world radius r around center, in the plane normal to
 * axis. The ring is projected as a 48-sided polygon; sides with an end behind the camera are left
 * out, so a ring wholly behind it is Float.MAX_VALUE away.
 */
internal fun ringDist(g: ViewGeo, center: Vec3, axis: Vec3, r: Float, p: Offset): Float {
    val n = axis.normalized()
    // Two unit vectors spanning the ring's plane.
    val helper = if (abs(n.y) < 0.9f) Vec3(0f, 1f, 0f) else Vec3(1f, 0f, 0f)
    val u = n.cross(helper).normalized()
    val v = n.cross(u)
    val steps = 48
    val pts = (0..steps).map { i ->
        val a = (2 * PI * i / steps).toFloat()
        g.toScreen(center + u * (cos(a) * r) + v * (sin(a) * r))
    }
    var best = Float.MAX_VALUE
    for (i in 0 until steps) {
        val a = pts[i] ?: continue
        val b = pts[i + 1] ?: continue
        best = minOf(best, segDist(p, a, b))
    }
    return best
}
