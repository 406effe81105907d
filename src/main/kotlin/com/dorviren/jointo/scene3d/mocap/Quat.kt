/*
 * Rotation math on quaternions stored as (x, y, z, w) with w the scalar part. Multiplication
 * composes rotations and rotates vectors, and slerp underlies pow and track sampling. fromBasis
 * turns an orthonormal frame into a rotation, and lookRotation combines two such frames to map a
 * rest aim/up pair onto an observed one.
 */
package com.dorviren.jointo.scene3d.mocap

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

data class Quat(val x: Double, val y: Double, val z: Double, val w: Double) {
    operator fun times(o: Quat) = Quat(
        w*o.x + x*o.w + y*o.z - z*o.y,
        w*o.y - x*o.z + y*o.w + z*o.x,
        w*o.z + x*o.y - y*o.x + z*o.w,
        w*o.w - x*o.x - y*o.y - z*o.z,
    )

    /**
     * Rotates v by this quaternion, assumed unit length, as v + w·t + q×t with t = 2(q×v).
     */
    operator fun times(v: Vec3): Vec3 {
        val tx = 2 * (y * v.z - z * v.y)
        val ty = 2 * (z * v.x - x * v.z)
        val tz = 2 * (x * v.y - y * v.x)
        return Vec3(
            v.x + w * tx + (y * tz - z * ty),
            v.y + w * ty + (z * tx - x * tz),
            v.z + w * tz + (x * ty - y * tx),
        )
    }

    fun conj() = Quat(-x, -y, -z, w)
    fun dot(o: Quat) = x*o.x + y*o.y + z*o.z + w*o.w
    fun norm() = kotlin.math.sqrt(x*x + y*y + z*z + w*w)
    fun normalized(): Quat {
        val n = norm()
        return if (n < 1e-12) IDENTITY else Quat(x / n, y / n, z / n, w / n)
    }

    fun neg() = Quat(-x, -y, -z, -w)

    val isFinite: Boolean get() =
        x.isFinite() && y.isFinite() && z.isFinite() && w.isFinite()

    /**
     * abs(w) treats q and -q as one rotation, giving an angle in [0, π], and the clamp keeps acos
     * defined when w slightly exceeds 1.
     */
    fun angle(): Double = 2.0 * acos(abs(w).coerceAtMost(1.0))

    fun canonical(): Quat = if (w < 0) neg() else this

    /**
     * Scales the rotation angle by t via slerp from identity, so t = 0.5 turns a 90° rotation into
     * 45°.
     */
    fun pow(t: Double): Quat = slerp(IDENTITY, this, t)

    companion object {
        val IDENTITY = Quat(0.0, 0.0, 0.0, 1.0)

        fun axisAngle(axis: Vec3, rad: Double): Quat {
            val a = axis.normalized()
            val s = sin(rad / 2)
            return Quat(a.x * s, a.y * s, a.z * s, cos(rad / 2))
        }

        /** Rotation that carries direction a onto direction b. */
        fun fromTo(a: Vec3, b: Vec3): Quat {
            val u = a.normalized(); val v = b.normalized()
            val d = u.dot(v)
            if (d > 0.999999999999) return IDENTITY
            // For opposite directions any axis perpendicular to u works, so X×u is tried and Y×u
            // is used when u lies along X.
            if (d < -0.999999999999) {
                var ax = Vec3.X.cross(u)
                if (ax.length() < 1e-6) ax = Vec3.Y.cross(u)
                return axisAngle(ax, PI)
            }
            val c = u.cross(v)
            // Normalizing (u×v, 1+d) gives the half-angle quaternion directly; for u = X and v = Y
            // it gives (0, 0, 1, 1)/√2, a 90° turn about Z.
            return Quat(c.x, c.y, c.z, 1 + d).normalized()
        }

        /** Spherical linear interpolation with shortest-arc handling and nlerp fallback. */
        fun slerp(a: Quat, b0: Quat, t: Double): Quat {
            var b = b0
            var d = a.dot(b)
            if (d < 0) { b = b.neg(); d = -d }
            // Near-parallel inputs make sin(th) tiny, so a normalized linear blend replaces the
            // slerp weights.
            if (d > 0.9995) {
                return Quat(
                    a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t,
                    a.z + (b.z - a.z) * t, a.w + (b.w - a.w) * t,
                ).normalized()
            }
            val th = acos(d.coerceIn(-1.0, 1.0))
            val s = sin(th)
            val wa = sin((1 - t) * th) / s
            val wb = sin(t * th) / s
            return Quat(a.x*wa + b.x*wb, a.y*wa + b.y*wb, a.z*wa + b.z*wb, a.w*wa + b.w*wb)
        }

        // The abs makes q and -q come out 0 apart, and the inputs are assumed unit length.
        fun angleBetween(a: Quat, b: Quat): Double =
            2.0 * acos(abs(a.dot(b)).coerceAtMost(1.0))

        /**
         * Rotation whose columns are the basis vectors ex, ey, ez (which must be an
         * orthonormal right-handed set).
         */
        fun fromBasis(ex: Vec3, ey: Vec3, ez: Vec3): Quat {
            val m00 = ex.x; val m10 = ex.y; val m20 = ex.z
            val m01 = ey.x; val m11 = ey.y; val m21 = ey.z
            val m02 = ez.x; val m12 = ez.y; val m22 = ez.z
            val trace = m00 + m11 + m22
            // Branches on the largest of the trace and the diagonal entries so that s stays well
            // away from zero before it is divided into.
            val q = when {
                trace > 0 -> { val s = 2.0 * kotlin.math.sqrt(trace + 1.0)
                    Quat((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25 * s) }
                m00 > m11 && m00 > m22 -> { val s = 2.0 * kotlin.math.sqrt(1.0 + m00 - m11 - m22)
                    Quat(0.25 * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s) }
                m11 > m22 -> { val s = 2.0 * kotlin.math.sqrt(1.0 + m11 - m00 - m22)
                    Quat((m01 + m10) / s, 0.25 * s, (m12 + m21) / s, (m02 - m20) / s) }
                else -> { val s = 2.0 * kotlin.math.sqrt(1.0 + m22 - m00 - m11)
                    Quat((m02 + m20) / s, (m12 + m21) / s, 0.25 * s, (m10 - m01) / s) }
            }
            return q.normalized()
        }

        /**
         * Exact rotation mapping authored rest direction (restPrimary, restSecondary) onto
         * observed direction (primary, secondary). primary = aim, secondary = up.
         * Secondary is projected perpendicular to primary. Collapses roll when secondary
         * is near-parallel to primary.
         */
        fun lookRotation(primary: Vec3, secondary: Vec3, restPrimary: Vec3, restSecondary: Vec3): Quat {
            val p = primary.normalized()
            val s = secondary.perpTo(p)
            // A zero primary gives no aim, so identity is returned; a secondary nearly parallel to
            // primary falls back to aim-only fromTo, leaving roll free.
            if (p.length() < 1e-9) return IDENTITY
            if (s.length() < 1e-6) return fromTo(restPrimary, p)
            val sn = s.normalized()
            val target = fromBasis(p, sn, p.cross(sn))
            val rp = restPrimary.normalized()
            val rs = restSecondary.perpTo(rp).normalized()
            val rest = fromBasis(rp, rs, rp.cross(rs))
            // rest.conj() undoes the rest frame and target then applies the observed one, so
            // restPrimary lands on primary and the projected up follows.
            return (target * rest.conj()).normalized()
        }
    }
}
