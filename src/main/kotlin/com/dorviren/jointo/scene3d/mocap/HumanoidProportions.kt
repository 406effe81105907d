package com.dorviren.jointo.scene3d.mocap

/**
 * Per-bone offsets from the parent bone ([offsets]) and end-of-chain tip offsets
 * ([tips]). [DEFAULT] is the built-in neutral avatar; [fromRestPositions] derives
 * a table from a rig's world rest positions.
 */
class HumanoidProportions(
    val offsets: Map<String, Vec3>,
    val tips: Map<String, Vec3>,
) {
    /**
     * Unknown bones read as zero, so missing entries yield zero lengths instead of failing.
     */
    fun offset(bone: String): Vec3 = offsets[bone] ?: Vec3.ZERO
    val hipHeight: Double get() = offset("hips").y
    /**
     * Sum of Y offsets down the left leg; DEFAULT gives 0.95 − 0.05 − 0.42 − 0.42 = 0.06.
     */
    val ankleHeight: Double
        get() = hipHeight + offset("leftUpperLeg").y +
            offset("leftLowerLeg").y + offset("leftFoot").y
    /**
     * Offsets run from the parent, so the upper-leg length is the lower-leg bone's offset; in
     * DEFAULT this is 0.42.
     */
    val upperLeg: Double get() = offset("leftLowerLeg").length()
    val lowerLeg: Double get() = offset("leftFoot").length()
    val upperArm: Double get() = offset("leftLowerArm").length()
    val lowerArm: Double get() = offset("leftHand").length()

    companion object {
        private fun Vec3.mirror() = Vec3(-x, y, z)   // left → right mirrors across X

        private fun addMirrored(o: MutableMap<String, Vec3>, l: String, r: String, v: Vec3) {
            o[l] = v; o[r] = v.mirror()
        }

        val DEFAULT: HumanoidProportions by lazy {
            val o = HashMap<String, Vec3>()
            o["hips"] = Vec3(0.0, 0.95, 0.0)
            o["spine"] = Vec3(0.0, 0.10, 0.0)
            o["chest"] = Vec3(0.0, 0.12, 0.0)
            o["upperChest"] = Vec3(0.0, 0.12, 0.0)
            o["neck"] = Vec3(0.0, 0.14, 0.0)
            o["head"] = Vec3(0.0, 0.10, 0.0)
            addMirrored(o, "leftShoulder", "rightShoulder", Vec3(0.03, 0.09, 0.0))
            addMirrored(o, "leftUpperArm", "rightUpperArm", Vec3(0.13, 0.0, 0.0))
            addMirrored(o, "leftLowerArm", "rightLowerArm", Vec3(0.27, 0.0, 0.0))
            addMirrored(o, "leftHand", "rightHand", Vec3(0.25, 0.0, 0.0))
            addMirrored(o, "leftUpperLeg", "rightUpperLeg", Vec3(0.09, -0.05, 0.0))
            addMirrored(o, "leftLowerLeg", "rightLowerLeg", Vec3(0.0, -0.42, 0.0))
            addMirrored(o, "leftFoot", "rightFoot", Vec3(0.0, -0.42, 0.0))
            addMirrored(o, "leftToes", "rightToes", Vec3(0.0, -0.05, 0.13))

            val t = HashMap<String, Vec3>()
            t["head"] = Vec3(0.0, 0.22, 0.0)
            t["leftHand"] = Vec3(0.18, 0.0, 0.0)
            // Right-side tips are written out by hand with X negated, matching mirror().
            t["rightHand"] = Vec3(-0.18, 0.0, 0.0)
            t["leftToes"] = Vec3(0.0, -0.01, 0.06)
            t["rightToes"] = Vec3(0.0, -0.01, 0.06)
            HumanoidProportions(o, t)
        }

        /** Build a proportion table from per-bone world rest positions. Without "hips"
         *  the [DEFAULT] table is returned. The root bone's offset is the hips position;
         *  other offsets are `world[bone] - world[parent]`, and bones where either
         *  position is missing fall back to [DEFAULT] scaled by the hips height ratio.
         *  Tips are the [DEFAULT] tips with the same scale. */
        fun fromRestPositions(world: Map<String, Vec3>): HumanoidProportions {
            val d = DEFAULT
            val hips = world["hips"] ?: return d
            // Scale versus the DEFAULT hip height of 0.95; hips at y = 1.9 gives s = 2.
            val s = hips.y / d.hipHeight
            val offsets = HashMap<String, Vec3>()
            for ((bone, parent) in HumanBones.PARENT) {
                val pb = world[bone]
                // The root's offset is the absolute hips position, not a difference.
                val off = if (parent == null) {
                    hips
                } else {
                    val pa = world[parent]
                    if (pb != null && pa != null) pb - pa else d.offset(bone) * s
                }
                offsets[bone] = off
            }
            // Tips are never measured from the rig, only DEFAULT tips scaled by s.
            val tips = d.tips.mapValues { (_, v) -> v * s }
            return HumanoidProportions(offsets, tips)
        }
    }
}
