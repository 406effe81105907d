/*
 * Builds default global joint positions by walking from the hips outward. Each joint is placed
 * along its parent's rest direction, at its parent's length, from the parent's joint.
 */
package com.dorviren.jointo.scene3d

/** T-pose rest dirs are taken from [HumanBone.tDir]. */
object HumanRest {
  /** rest pose frame rotation (tDir from +Y) */
  fun tFrame(b: HumanBone): Quat = Quat.fromTo(Vec3(0f, 1f, 0f), b.tDir)

  /** generate default global joint positions. */
  fun jointPositions(): Map<HumanBone, Vec3> {
    val len = mapOf(
      HumanBone.SPINE to 0.12f, HumanBone.CHEST to 0.14f, HumanBone.UPPER_CHEST to 0.14f,
      HumanBone.NECK to 0.10f, HumanBone.HEAD to 0.24f,
      HumanBone.LEFT_SHOULDER to 0.18f, HumanBone.LEFT_UPPER_ARM to 0.30f,
      HumanBone.LEFT_LOWER_ARM to 0.27f, HumanBone.LEFT_HAND to 0.10f,
      HumanBone.LEFT_UPPER_LEG to 0.48f, HumanBone.LEFT_LOWER_LEG to 0.46f,
      HumanBone.LEFT_FOOT to 0.14f, HumanBone.LEFT_TOES to 0.05f
    )
    val out = LinkedHashMap<HumanBone, Vec3>()
    out[HumanBone.HIPS] = Vec3(0f, 1f, 0f)
    for (b in HumanBone.entries) {
      val p = b.parentBone ?: continue
      // Parents are declared before children, so this lookup succeeds; the skip only guards a
      // parent that was never placed.
      val pp = out[p] ?: continue
      val v = when (b) {
        HumanBone.LEFT_UPPER_LEG -> pp + Vec3(0.1f, -0.05f, 0f)
        HumanBone.RIGHT_UPPER_LEG -> pp + Vec3(-0.1f, -0.05f, 0f)
        else -> pp + p.tDir * boneLength(len, p)
      }
      out[b] = v
    }
    return out
  }

  /**
   * Tries the bone, then its mirror, so only left-side lengths need listing; any bone in neither,
   * fingers included, gets 0.04.
   */
  private fun boneLength(len: Map<HumanBone, Float>, b: HumanBone): Float =
    len[b] ?: len[b.mirror] ?: 0.04f
}
