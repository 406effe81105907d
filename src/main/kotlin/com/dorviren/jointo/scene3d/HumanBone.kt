/*
 * Enumerates a humanoid skeleton as a fixed tree. Each entry carries a string id, its parent entry
 * (null only for HIPS), a required flag and a rest direction built by the axis helpers in
 * Humanoid.kt. Declaration order matters: every parent is declared before its children and all
 * finger bones come last, so ordinal comparisons and in-order walks over entries see parents
 * first. The companion indexes entries by id, and mirror uses that index to swap sides.
 */
package com.dorviren.jointo.scene3d

/**
 * Left limbs point along +X, right limbs along -X and legs along -Y; each entry gets its own fresh
 * Vec3 from the helpers.
 */
enum class HumanBone(val id: String, val parentBone: HumanBone?, val required: Boolean, val tDir: Vec3) {
  HIPS("hips", null, true, getY()),
  SPINE("spine", HIPS, true, getY()),
  CHEST("chest", SPINE, false, getY()),
  UPPER_CHEST("upperChest", CHEST, false, getY()),
  NECK("neck", UPPER_CHEST, false, getY()),
  HEAD("head", NECK, true, getY()),
  LEFT_EYE("leftEye", HEAD, false, getZ()),
  RIGHT_EYE("rightEye", HEAD, false, getZ()),
  JAW("jaw", HEAD, false, getZ()),
  LEFT_UPPER_LEG("leftUpperLeg", HIPS, true, getNY()),
  LEFT_LOWER_LEG("leftLowerLeg", LEFT_UPPER_LEG, true, getNY()),
  LEFT_FOOT("leftFoot", LEFT_LOWER_LEG, true, getZ()),
  LEFT_TOES("leftToes", LEFT_FOOT, false, getZ()),
  RIGHT_UPPER_LEG("rightUpperLeg", HIPS, true, getNY()),
  RIGHT_LOWER_LEG("rightLowerLeg", RIGHT_UPPER_LEG, true, getNY()),
  RIGHT_FOOT("rightFoot", RIGHT_LOWER_LEG, true, getZ()),
  RIGHT_TOES("rightToes", RIGHT_FOOT, false, getZ()),
  LEFT_SHOULDER("leftShoulder", UPPER_CHEST, false, getX()),
  LEFT_UPPER_ARM("leftUpperArm", LEFT_SHOULDER, true, getX()),
  LEFT_LOWER_ARM("leftLowerArm", LEFT_UPPER_ARM, true, getX()),
  LEFT_HAND("leftHand", LEFT_LOWER_ARM, true, getX()),
  RIGHT_SHOULDER("rightShoulder", UPPER_CHEST, false, getNX()),
  RIGHT_UPPER_ARM("rightUpperArm", RIGHT_SHOULDER, true, getNX()),
  RIGHT_LOWER_ARM("rightLowerArm", RIGHT_UPPER_ARM, true, getNX()),
  RIGHT_HAND("rightHand", RIGHT_LOWER_ARM, true, getNX()),
  /**
   * Thumbs use the 45-degree diagonal between the arm axis and +Z, with X negated on the right
   * side.
   */
  LEFT_THUMB_METACARPAL("leftThumbMetacarpal", LEFT_HAND, false, getXZ()),
  LEFT_THUMB_PROXIMAL("leftThumbProximal", LEFT_THUMB_METACARPAL, false, getXZ()),
  LEFT_THUMB_DISTAL("leftThumbDistal", LEFT_THUMB_PROXIMAL, false, getXZ()),
  LEFT_INDEX_PROXIMAL("leftIndexProximal", LEFT_HAND, false, getX()),
  LEFT_INDEX_INTERMEDIATE("leftIndexIntermediate", LEFT_INDEX_PROXIMAL, false, getX()),
  LEFT_INDEX_DISTAL("leftIndexDistal", LEFT_INDEX_INTERMEDIATE, false, getX()),
  LEFT_MIDDLE_PROXIMAL("leftMiddleProximal", LEFT_HAND, false, getX()),
  LEFT_MIDDLE_INTERMEDIATE("leftMiddleIntermediate", LEFT_MIDDLE_PROXIMAL, false, getX()),
  LEFT_MIDDLE_DISTAL("leftMiddleDistal", LEFT_MIDDLE_INTERMEDIATE, false, getX()),
  LEFT_RING_PROXIMAL("leftRingProximal", LEFT_HAND, false, getX()),
  LEFT_RING_INTERMEDIATE("leftRingIntermediate", LEFT_RING_PROXIMAL, false, getX()),
  LEFT_RING_DISTAL("leftRingDistal", LEFT_RING_INTERMEDIATE, false, getX()),
  LEFT_LITTLE_PROXIMAL("leftLittleProximal", LEFT_HAND, false, getX()),
  LEFT_LITTLE_INTERMEDIATE("leftLittleIntermediate", LEFT_LITTLE_PROXIMAL, false, getX()),
  LEFT_LITTLE_DISTAL("leftLittleDistal", LEFT_LITTLE_INTERMEDIATE, false, getX()),
  RIGHT_THUMB_METACARPAL("rightThumbMetacarpal", RIGHT_HAND, false, getNXZ()),
  RIGHT_THUMB_PROXIMAL("rightThumbProximal", RIGHT_THUMB_METACARPAL, false, getNXZ()),
  RIGHT_THUMB_DISTAL("rightThumbDistal", RIGHT_THUMB_PROXIMAL, false, getNXZ()),
  RIGHT_INDEX_PROXIMAL("rightIndexProximal", RIGHT_HAND, false, getNX()),
  RIGHT_INDEX_INTERMEDIATE("rightIndexIntermediate", RIGHT_INDEX_PROXIMAL, false, getNX()),
  RIGHT_INDEX_DISTAL("rightIndexDistal", RIGHT_INDEX_INTERMEDIATE, false, getNX()),
  RIGHT_MIDDLE_PROXIMAL("rightMiddleProximal", RIGHT_HAND, false, getNX()),
  RIGHT_MIDDLE_INTERMEDIATE("rightMiddleIntermediate", RIGHT_MIDDLE_PROXIMAL, false, getNX()),
  RIGHT_MIDDLE_DISTAL("rightMiddleDistal", RIGHT_MIDDLE_INTERMEDIATE, false, getNX()),
  RIGHT_RING_PROXIMAL("rightRingProximal", RIGHT_HAND, false, getNX()),
  RIGHT_RING_INTERMEDIATE("rightRingIntermediate", RIGHT_RING_PROXIMAL, false, getNX()),
  RIGHT_RING_DISTAL("rightRingDistal", RIGHT_RING_INTERMEDIATE, false, getNX()),
  RIGHT_LITTLE_PROXIMAL("rightLittleProximal", RIGHT_HAND, false, getNX()),
  RIGHT_LITTLE_INTERMEDIATE("rightLittleIntermediate", RIGHT_LITTLE_PROXIMAL, false, getNX()),
  RIGHT_LITTLE_DISTAL("rightLittleDistal", RIGHT_LITTLE_INTERMEDIATE, false, getNX());

  /**
   * Relies on every entry from LEFT_THUMB_METACARPAL onward being a finger bone, so any non-finger
   * entry declared after it would count as a finger.
   */
  val isFinger: Boolean get() = this >= LEFT_THUMB_METACARPAL
  /**
   * Swaps the prefix and looks the result up, so leftUpperArm becomes rightUpperArm. The !!
   * requires each left or right id to have a counterpart, which holds for every entry here.
   * Unsided bones such as HIPS return themselves.
   */
  val mirror: HumanBone get() = when {
    id.startsWith("left") -> byId("right" + id.removePrefix("left"))!!
    id.startsWith("right") -> byId("left" + id.removePrefix("right"))!!
    else -> this
  }

  companion object {
    private val ids = entries.associateBy { it.id }
    /**
     * Leaves the 22 torso, limb and head bones, dropping the 30 finger bones plus the eyes and
     * jaw.
     */
    val BODY = entries.filter { !it.isFinger && it != LEFT_EYE && it != RIGHT_EYE && it != JAW }
    /**
     * Returns null for an unknown id instead of throwing.
     */
    fun byId(id: String): HumanBone? = ids[id]
  }
}
