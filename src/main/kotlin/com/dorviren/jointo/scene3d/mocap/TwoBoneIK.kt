package com.dorviren.jointo.scene3d.mocap

import kotlin.math.abs
import kotlin.math.sqrt

object TwoBoneIK {

    /**
     * Solve a two-bone chain (shoulder->elbow->wrist or hip->knee->ankle).
     * Returns the desired positions of the middle (elbow/knee) and end-effector
     * (wrist/ankle) joints.
     *
     * @param a     root joint world position (shoulder / hip)
     * @param target reach target world position
     * @param pole  pole-vector point — bend forced toward this
     * @param l1    upper / root bone length
     * @param l2    lower / mid bone length
     */
    fun solve(a: Vec3, target: Vec3, pole: Vec3, l1: Double, l2: Double): Pair<Vec3, Vec3> {
        val toT = target - a
        // When target coincides with a, fall back to a stable dir.
        var dir = toT.normalized()
        if (dir.length() < 0.5) dir = -Vec3.Y
        // Keeps the distance reachable so the cosine law holds, and stops just short of a fully
        // straight limb.
        val d = toT.length().coerceIn(abs(l1 - l2) + 1e-6, (l1 + l2) * 0.99999)
        // Root angle from the law of cosines; l1=l2=d=1 gives cosA=0.5, which is 60°.
        val cosA = ((l1 * l1 + d * d - l2 * l2) / (2 * l1 * d)).coerceIn(-1.0, 1.0)
        val sinA = sqrt(1 - cosA * cosA)
        // Bend axis perpendicular to limb, toward pole
        var pp = (pole - a).perpTo(dir)
        // If the pole lies on the limb line, world up is used, or Z when the limb is near
        // vertical.
        if (pp.length() < 1e-9) pp = (if (abs(dir.y) < 0.9) Vec3.Y else Vec3.Z).perpTo(dir)
        pp = pp.normalized()
        val mid = a + dir * (l1 * cosA) + pp * (l1 * sinA)
        // The end sits at the clamped distance, so it falls short of an unreachable target.
        return mid to (a + dir * d)
    }
}
