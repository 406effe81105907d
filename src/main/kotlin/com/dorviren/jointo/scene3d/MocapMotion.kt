package com.dorviren.jointo.scene3d

import com.dorviren.jointo.scene3d.mocap.HumanoidClip

/** A motion sourced from a captured clip, converted through [MocapBridge]. */
class MocapMotion(override val name: String, private val clip: HumanoidClip) : HumanMotion {
    override val duration = clip.duration.toFloat()
    override var loop = false
        private set

    /** Reference hips height for scaling root motion: the clip's hips height at t=0,
     *  or 0.95 when that is not above 0.3. */
    private val hipRef = clip.root.sample(0.0).y.toFloat().let { if (it > 0.3f) it else 0.95f }

    override fun sample(t: Float, out: HumanPose) {
        // Time is clamped to [0, duration], so sampling past the end holds the last frame.
        MocapBridge.toHumanPose(clip.poseAt(t.toDouble().coerceIn(0.0, clip.duration)), hipRef, out)
    }
}
