package com.dorviren.jointo.scene3d.mocap

import com.dorviren.jointo.CamFrame
import java.nio.ByteBuffer

/**
 * Pluggable camera-frame -> 3D human pose estimator. Swap implementations to
 * change the backend: feed a camera frame, get a HumanoidPose.
 */
interface Pose3DSource : AutoCloseable {

    /** Resets the estimator's state. */
    fun reset()

    /**
     * Process one camera frame. Returns the estimated HumanoidPose, or null
     * if there is none.
     */
    fun next(frame: CamFrame): HumanoidPose?

    /** Convenience overload: BGRA pixel buffer. */
    fun next(bgra: ByteBuffer, w: Int, h: Int, nanos: Long = System.nanoTime()): HumanoidPose? {
        // Needs w*h*4 bytes remaining, e.g. 640x480 gives 1,228,800.
        val bytes = ByteArray(w * h * 4)
        // duplicate() reads from the current position without moving the caller's buffer position.
        bgra.duplicate().get(bytes)
        return next(CamFrame(w, h, bytes, nanos))
    }
}
