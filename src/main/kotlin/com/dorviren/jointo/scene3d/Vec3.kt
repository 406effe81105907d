/*
 * Small mutable 3D vector: set changes this vector in place and returns it for chaining, while the
 * arithmetic operators, cross, lerp and normalized build new vectors.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.sqrt

/** Minimalna 3D algebra. Mutable. */
class Vec3(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f) {
    fun set(a: Float, b: Float, c: Float): Vec3 { x = a; y = b; z = c; return this }
    fun len(): Float = sqrt(x * x + y * y + z * z)
    /**
     * A length at or below 1e-8 divides by 1, so a zero vector comes back as zero rather than NaN.
     */
    fun normalized(): Vec3 { val l = len().let { if (it > 1e-8f) it else 1f }; return Vec3(x / l, y / l, z / l) }

    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vec3(x * s, y * s, z * s)
    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    fun cross(o: Vec3): Vec3 = Vec3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x
    )
    fun lerp(o: Vec3, t: Float) = Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t)
    override fun toString() = "(%.3f, %.3f, %.3f)".format(x, y, z)
}
