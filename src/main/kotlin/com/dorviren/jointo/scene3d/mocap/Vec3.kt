package com.dorviren.jointo.scene3d.mocap

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Immutable double-precision 3D vector of the mocap pipeline (metres, Y up). Every operation
 * returns a new vector.
 */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double) = Vec3(x * s, y * s, z * s)
    operator fun div(s: Double) = Vec3(x / s, y / s, z / s)
    operator fun unaryMinus() = Vec3(-x, -y, -z)

    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z

    /**
     * Right-handed: X × Y = Z.
     */
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    fun length() = sqrt(x * x + y * y + z * z)

    /**
     * A near-zero vector gives ZERO instead of NaN, so callers can test length() afterwards.
     */
    fun normalized(): Vec3 {
        val l = length()
        return if (l < 1e-12) ZERO else Vec3(x / l, y / l, z / l)
    }

    /**
     * The part of this vector perpendicular to n, which must be unit length: this - n·(this·n).
     */
    fun perpTo(n: Vec3): Vec3 = this - n * dot(n)

    /**
     * t is not clamped, so t = 2 extrapolates past o.
     */
    fun lerp(o: Vec3, t: Double) = Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t)

    fun isFinite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()

    companion object {
        val ZERO = Vec3(0.0, 0.0, 0.0)
        val X = Vec3(1.0, 0.0, 0.0)
        val Y = Vec3(0.0, 1.0, 0.0)
        val Z = Vec3(0.0, 0.0, 1.0)

        /**
         * Unsigned angle between two directions in radians, in [0, π]. Neither needs to be unit
         * length; atan2 of |a×b| and a·b stays accurate near 0 and π, where acos does not. A zero
         * vector gives 0.
         */
        fun angle(a: Vec3, b: Vec3): Double = atan2(a.cross(b).length(), a.dot(b))
    }
}
