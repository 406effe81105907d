/*
 * A named clip with a duration and loop flag, sampled at time t into out.
 */
package com.dorviren.jointo.scene3d

interface HumanMotion {
  val name: String
  val duration: Float
  val loop: Boolean
  fun sample(t: Float, out: HumanPose)
}
