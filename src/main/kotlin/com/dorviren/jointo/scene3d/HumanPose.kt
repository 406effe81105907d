package com.dorviren.jointo.scene3d

/** sparse pose: bone -> rotation, null where unset. */
class HumanPose {
  /**
   * Indexed by HumanBone.ordinal.
   */
  val rot = arrayOfNulls<Quat>(HumanBone.entries.size)
  var hips: Vec3? = null

  operator fun get(b: HumanBone): Quat? = rot[b.ordinal]
  operator fun set(b: HumanBone, q: Quat?) { rot[b.ordinal] = q }

  fun clear() { for (i in rot.indices) rot[i] = null; hips = null }

  fun copy(): HumanPose {
    val o = HumanPose()
    // New Quat and Vec3 objects, so edits to the copy's values never reach this pose.
    for (i in rot.indices) rot[i]?.let { o.rot[i] = Quat(it.x, it.y, it.z, it.w) }
    hips?.let { o.hips = Vec3(it.x, it.y, it.z) }
    return o
  }

  /** aim a bone so its T-pose direction points along [dir] */
  fun aim(b: HumanBone, dir: Vec3) {
    // A near-zero dir has no direction, so the bone keeps its current rotation.
    if (dir.len() > 1e-6f) rot[b.ordinal] = Quat.fromTo(b.tDir, dir.normalized())
  }

  /** direction of a bone from the sparse pose, its T-pose direction if unset */
  fun dirOf(b: HumanBone): Vec3 = rot[b.ordinal]?.rotate(b.tDir) ?: b.tDir

  companion object {
    fun lerp(a: HumanPose, b: HumanPose, t: Float, out: HumanPose = HumanPose()): HumanPose {
      for (i in out.rot.indices) {
        val qa = a.rot[i]; val qb = b.rot[i]
        out.rot[i] = when {
          // A bone set in only one pose is taken as is, not blended toward identity.
          qa != null && qb != null -> qa.slerp(qb, t)
          else -> qa ?: qb
        }
      }
      val ha = a.hips; val hb = b.hips
      out.hips = when { ha != null && hb != null -> ha.lerp(hb, t); else -> ha ?: hb }
      return out
    }
  }
}
