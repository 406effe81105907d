/*
 * Provides unit axis vectors used as bone rest directions, plus quaternion helpers for
 * shortest-arc rotation, conjugation and closeness tests.
 */
package com.dorviren.jointo.scene3d

import kotlin.math.abs
import kotlin.math.sqrt

internal fun getY() = Vec3(0f, 1f, 0f)
internal fun getNY() = Vec3(0f, -1f, 0f)
internal fun getX() = Vec3(1f, 0f, 0f)
internal fun getNX() = Vec3(-1f, 0f, 0f)
internal fun getZ() = Vec3(0f, 0f, 1f)
internal fun getXZ() = Vec3(0.7071f, 0f, 0.7071f)
internal fun getNXZ() = Vec3(-0.7071f, 0f, 0.7071f)

fun Quat.Companion.fromTo(a: Vec3, b: Vec3): Quat {
  val an = a.normalized(); val bn = b.normalized()
  val d = an.dot(bn)
  // Near-opposite inputs rotate 180 degrees, with w = 0, about an axis perpendicular to a. That
  // axis comes from X, or from Y when a lies along X.
  if (d > 0.999999f) return Quat()
  if (d < -0.999999f) {
    var ax = Vec3(1f, 0f, 0f).cross(an)
    if (ax.len() < 1e-4f) ax = Vec3(0f, 1f, 0f).cross(an)
    ax = ax.normalized()
    return Quat(ax.x, ax.y, ax.z, 0f)
  }
  // Here s = 2cos(θ/2). For Y to X, the cross product is (0,0,-1) and s = √2, giving
  // (0,0,-0.7071,0.7071), a -90 degree turn about Z.
  val c = an.cross(bn)
  val s = sqrt(2f * (1f + d))
  return Quat(c.x / s, c.y / s, c.z / s, s / 2f).normalized()
}

/**
 * This is the conjugate, which equals the inverse only for unit quaternions.
 */
fun Quat.inverse() = Quat(-x, -y, -z, w)

/**
 * Compares the absolute dot product, so q and -q, which are the same rotation, count as near.
 */
fun Quat.near(o: Quat, eps: Float = 1e-3f): Boolean =
  abs(x * o.x + y * o.y + z * o.z + w * o.w) > 1f - eps
