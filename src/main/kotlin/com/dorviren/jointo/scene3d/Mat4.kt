package com.dorviren.jointo.scene3d

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 4x4 matrix, column-major as OpenGL and glTF store it: m[col * 4 + row], so the translation sits
 * at m[12], m[13], m[14] and m goes to glUniformMatrix4fv untransposed. Mat4() is identity.
 */
class Mat4(@JvmField val m: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)) {

    /**
     * this·o: mapping a point through the result applies o first, then this.
     */
    operator fun times(o: Mat4): Mat4 {
        val a = m; val b = o.m
        val r = FloatArray(16)
        for (c in 0 until 4) for (row in 0 until 4) {
            r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1] +
                a[8 + row] * b[c * 4 + 2] + a[12 + row] * b[c * 4 + 3]
        }
        return Mat4(r)
    }

    /**
     * Maps a point (w = 1) through the top three rows. The bottom row is ignored, so this is for
     * affine matrices; use [project] when there is a perspective.
     */
    fun transformPoint(v: Vec3): Vec3 = Vec3(
        m[0] * v.x + m[4] * v.y + m[8] * v.z + m[12],
        m[1] * v.x + m[5] * v.y + m[9] * v.z + m[13],
        m[2] * v.x + m[6] * v.y + m[10] * v.z + m[14],
    )

    /** Maps a direction (w = 0): translation is skipped. */
    fun transformDir(v: Vec3): Vec3 = Vec3(
        m[0] * v.x + m[4] * v.y + m[8] * v.z,
        m[1] * v.x + m[5] * v.y + m[9] * v.z,
        m[2] * v.x + m[6] * v.y + m[10] * v.z,
    )

    /**
     * Maps the point (w = 1) fully and returns x/w, y/w, z/w and the clip w itself, so callers can
     * tell a point behind the eye by w <= 0. A w of exactly 0 leaves x, y, z undivided.
     */
    fun project(v: Vec3): FloatArray {
        val x = m[0] * v.x + m[4] * v.y + m[8] * v.z + m[12]
        val y = m[1] * v.x + m[5] * v.y + m[9] * v.z + m[13]
        val z = m[2] * v.x + m[6] * v.y + m[10] * v.z + m[14]
        val w = m[3] * v.x + m[7] * v.y + m[11] * v.z + m[15]
        val k = if (w != 0f) 1f / w else 1f
        return floatArrayOf(x * k, y * k, z * k, w)
    }

    /** Translation part (the last column). */
    fun translation(): Vec3 = Vec3(m[12], m[13], m[14])

    /**
     * Scale part: the lengths of the first three columns. A mirrored matrix still gives positive
     * lengths.
     */
    fun scaleOf(): Vec3 = Vec3(colLen(0), colLen(4), colLen(8))

    private fun colLen(c: Int): Float = sqrt(m[c] * m[c] + m[c + 1] * m[c + 1] + m[c + 2] * m[c + 2])

    /**
     * Rotation part as a unit quaternion. Each of the first three columns is divided by its length
     * first, so a positive scale does not disturb the result; a zero column is left undivided.
     */
    fun rotation(): Quat {
        fun len(c: Int) = colLen(c).let { if (it > 1e-8f) it else 1f }
        val sx = len(0); val sy = len(4); val sz = len(8)
        val m00 = m[0] / sx; val m10 = m[1] / sx; val m20 = m[2] / sx
        val m01 = m[4] / sy; val m11 = m[5] / sy; val m21 = m[6] / sy
        val m02 = m[8] / sz; val m12 = m[9] / sz; val m22 = m[10] / sz
        val trace = m00 + m11 + m22
        // The branch follows the largest diagonal term so s stays well away from zero.
        val q = when {
            trace > 0f -> { val s = 2f * sqrt(trace + 1f)
                Quat((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s) }
            m00 > m11 && m00 > m22 -> { val s = 2f * sqrt(1f + m00 - m11 - m22)
                Quat(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s) }
            m11 > m22 -> { val s = 2f * sqrt(1f + m11 - m00 - m22)
                Quat((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s) }
            else -> { val s = 2f * sqrt(1f + m22 - m00 - m11)
                Quat((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s) }
        }
        return q.normalized()
    }

    /**
     * General inverse (cofactors over the determinant), so projections invert too. A singular
     * matrix has no inverse and gives identity.
     */
    fun inverse(): Mat4 {
        val a = m
        val inv = FloatArray(16)
        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10]
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10]
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9]
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9]
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10]
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10]
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9]
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9]
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6]
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6]
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5]
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5]
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6]
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6]
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5]
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5]
        val det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12]
        if (det == 0f || det.isNaN() || abs(det) < 1e-20f) return Mat4()
        val k = 1f / det
        for (i in 0 until 16) inv[i] *= k
        return Mat4(inv)
    }

    companion object {
        /**
         * glTF node order T·R·S: scale first, then rotate, then translate. r should be a unit
         * quaternion.
         */
        fun fromTRS(t: Vec3, r: Quat, s: Vec3): Mat4 {
            val x = r.x; val y = r.y; val z = r.z; val w = r.w
            return Mat4(floatArrayOf(
                (1f - 2f * (y * y + z * z)) * s.x, (2f * (x * y + z * w)) * s.x, (2f * (x * z - y * w)) * s.x, 0f,
                (2f * (x * y - z * w)) * s.y, (1f - 2f * (x * x + z * z)) * s.y, (2f * (y * z + x * w)) * s.y, 0f,
                (2f * (x * z + y * w)) * s.z, (2f * (y * z - x * w)) * s.z, (1f - 2f * (x * x + y * y)) * s.z, 0f,
                t.x, t.y, t.z, 1f,
            ))
        }

        fun translation(x: Float, y: Float, z: Float): Mat4 =
            Mat4(floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, x, y, z, 1f))

        /**
         * Rotation about +Y by rad, right-handed: a positive angle turns +Z toward +X, the same
         * turn as Quat.axisAngle(0f, 1f, 0f, rad).
         */
        fun rotY(rad: Float): Mat4 {
            val c = cos(rad); val s = sin(rad)
            return Mat4(floatArrayOf(c, 0f, -s, 0f, 0f, 1f, 0f, 0f, s, 0f, c, 0f, 0f, 0f, 0f, 1f))
        }

        /** Uniform scale by k. */
        fun scale(k: Float): Mat4 =
            Mat4(floatArrayOf(k, 0f, 0f, 0f, 0f, k, 0f, 0f, 0f, 0f, k, 0f, 0f, 0f, 0f, 1f))

        /**
         * View matrix of an eye at [eye] looking at [target], right-handed as gluLookAt: the eye
         * looks down its -Z with [up] roughly along +Y. up must not be parallel to the view
         * direction.
         */
        fun lookAt(eye: Vec3, target: Vec3, up: Vec3 = Vec3(0f, 1f, 0f)): Mat4 {
            val f = (target - eye).normalized()
            val s = f.cross(up).normalized()
            val u = s.cross(f)
            return Mat4(floatArrayOf(
                s.x, u.x, -f.x, 0f,
                s.y, u.y, -f.y, 0f,
                s.z, u.z, -f.z, 0f,
                -s.dot(eye), -u.dot(eye), f.dot(eye), 1f,
            ))
        }

        /**
         * OpenGL perspective (clip z -1 at near, 1 at far) with a vertical field of view in
         * radians. flipY negates clip y, which renders the image upside down in GL terms: the
         * rows glReadPixels returns bottom-up then come out top-down, and triangle winding turns
         * clockwise (hence glFrontFace(GL_CW) in the renderer).
         */
        fun perspective(fovY: Float, aspect: Float, near: Float, far: Float, flipY: Boolean): Mat4 {
            val f = 1f / tan(fovY / 2f)
            val sy = if (flipY) -f else f
            return Mat4(floatArrayOf(
                f / aspect, 0f, 0f, 0f,
                0f, sy, 0f, 0f,
                0f, 0f, (far + near) / (near - far), -1f,
                0f, 0f, 2f * far * near / (near - far), 0f,
            ))
        }

        /** OpenGL orthographic projection of the box l..r, b..t, -near..-far in eye space, as glOrtho. */
        fun ortho(l: Float, r: Float, b: Float, t: Float, near: Float, far: Float): Mat4 = Mat4(floatArrayOf(
            2f / (r - l), 0f, 0f, 0f,
            0f, 2f / (t - b), 0f, 0f,
            0f, 0f, -2f / (far - near), 0f,
            -(r + l) / (r - l), -(t + b) / (t - b), -(far + near) / (far - near), 1f,
        ))
    }
}
