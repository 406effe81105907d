/*
 * Rotation quaternions with unit length kept by callers through normalized(). They compose by
 * Hamilton product, interpolate by shortest-path slerp, and are built from an axis and angle.
 */
package com.dorviren.jointo.scene3d

import kotlin.jvm.JvmField
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Кватернион (x,y,z,w) для поворота. */
class Quat(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f, @JvmField var w: Float = 1f) {
    /**
     * Hamilton product; rotating a vector by (this * o) applies o first, then this.
     */
    operator fun times(o: Quat) = Quat(
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
        w * o.w - x * o.x - y * o.y - z * o.z,
    )
    /**
     * A length under 1e-8 is replaced by 1, so a zero quaternion comes back unchanged instead of
     * dividing by zero.
     */
    fun normalized(): Quat { val len = sqrt(x * x + y * y + z * z + w * w).let { if (it > 1e-8f) it else 1f }; return Quat(x / len, y / len, z / len, w / len) }
    /** сферическая линейная интерполяция. */
    fun slerp(o: Quat, t: Float): Quat {
        var ox = o.x; var oy = o.y; var oz = o.z; var ow = o.w
        var dot = x * ox + y * oy + z * oz + w * ow
        // q and -q are the same rotation, so flipping o makes dot non-negative and takes the
        // shorter arc.
        if (dot < 0f) { dot = -dot; ox = -ox; oy = -oy; oz = -oz; ow = -ow }   // короткий путь
        // When the quaternions are nearly parallel, sin(th) nears zero, so a normalized linear
        // blend is used instead.
        if (dot > 0.9995f) return Quat(x + (ox - x) * t, y + (oy - y) * t, z + (oz - z) * t, w + (ow - w) * t).normalized()
        val th = acos(dot); val s = sin(th)
        val a = sin((1 - t) * th) / s; val b = sin(t * th) / s
        return Quat(x * a + ox * b, y * a + oy * b, z * a + oz * b, w * a + ow * b)
    }
    /** повернуть вектор этим кватернионом. */
    fun rotate(v: Vec3): Vec3 { val m = Mat4.fromTRS(Vec3(), this, Vec3(1f, 1f, 1f)); return m.transformDir(v) }

    companion object {
        fun axisAngle(ax: Float, ay: Float, az: Float, rad: Float): Quat {
            val len = sqrt(ax * ax + ay * ay + az * az).let { if (it > 1e-8f) it else 1f }
            // Dividing by len normalizes the axis: axis (0,0,2) with rad = π gives (0,0,1,≈0).
            val s = sin(rad / 2) / len
            return Quat(ax * s, ay * s, az * s, cos(rad / 2))
        }
    }
}
