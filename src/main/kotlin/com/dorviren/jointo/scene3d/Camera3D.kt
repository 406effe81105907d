/*
 * An orbit camera: yaw, pitch and distance place the eye on a sphere around target, and view and
 * viewProj build matrices from it. ray inverts viewProj to turn a pixel into a world ray, and
 * toScreen runs viewProj forward to turn a world point into a pixel.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Üçüncü-şahıs yörünge kamerası. */
class Camera3D(
    var target: Vec3 = Vec3(0f, 0.4f, 0f),
    var yaw: Float = 0.6f,          // yatay açı (rad)
    var pitch: Float = 0.42f,       // yukarı/aşağı (rad)
    var distance: Float = 5f,
    var fovDeg: Float = 38f,
    var near: Float = 0.05f,
    var far: Float = 200f,
) {

    /**
     * Builds a new Vec3 so the copy does not share the target instance with this camera.
     */
    fun copy(): Camera3D = Camera3D(Vec3(target.x, target.y, target.z), yaw, pitch, distance, fovDeg, near, far)

    /**
     * With pitch 0 and yaw 0 the eye sits distance along +z from target; for example, distance 5
     * gives target plus (0, 0, 5).
     */
    val eye: Vec3
        get() = Vec3(
            target.x + distance * cos(pitch) * sin(yaw),
            target.y + distance * sin(pitch),
            target.z + distance * cos(pitch) * cos(yaw)
        )

    fun fovRad(): Float = (fovDeg * PI / 180).toFloat()

    fun view(): Mat4 = Mat4.lookAt(eye, target)

    fun viewProj(aspect: Float): Mat4 = Mat4.perspective(fovRad(), aspect, near, far, true) * view()

    /** Ekran noktasından dünya-uzay ışını: başlangıç noktası ve birim yön. */
    fun ray(x: Float, y: Float, w: Float, h: Float): Pair<Vec3, Vec3> {
        val inv = viewProj(w / h).inverse()
        fun unproj(zc: Float): Vec3 {
            // Maps a pixel to the range [-1, 1], so x = 0 gives -1 and x = w gives 1; y is mapped
            // the same way without flipping.
            val cx = x / w * 2f - 1f; val cy = y / h * 2f - 1f
            val p = inv.project(Vec3(cx, cy, zc))
            return Vec3(p[0], p[1], p[2])
        }
        // Unprojects at clip depth -1 and 1; the ray direction is the normalized span from the
        // first point to the second.
        val o = unproj(-1f)
        val d = (unproj(1f) - o).normalized()
        return o to d
    }

    /** Dünya noktasını ekran pikseline izdüşür; kameranın ARKASINDAYSA null. */
    fun toScreen(p: Vec3, w: Float, h: Float): FloatArray? {
        val q = viewProj(w / h).project(p)
        // A non-positive w component means the point is behind the camera.
        if (q[3] <= 0f) return null
        return floatArrayOf(((q[0] + 1f) / 2f) * w, ((q[1] + 1f) / 2f) * h)
    }
}
