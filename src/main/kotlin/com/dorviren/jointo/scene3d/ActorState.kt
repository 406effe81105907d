package com.dorviren.jointo.scene3d

/**
 * Per-frame derived state for one actor: world position and yaw, root transform,
 * global bone transforms, rig and center point.
 */
class ActorState(
    val model: ActorModel,
    /** null when the actor has no loaded asset. */
    val asset: GltfAsset?,
    val pos: Vec3,
    val yaw: Float,
    /** World transform of the actor's root. */
    val root: Mat4,
    val globals: Array<Mat4>?,
    val rig: HumanRig?,
    val center: Vec3,
)
