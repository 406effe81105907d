package com.dorviren.jointo

/**
 * Parallel arrays are indexed by Kp constants, and w and h set the smoothing scale.
 */
class Keypoints(
    val x: FloatArray, val y: FloatArray, val score: FloatArray,
    val w: Int, val h: Int
) {
    /** Deep copy: the coordinate and score arrays are cloned. */
    fun copy(): Keypoints = Keypoints(x.copyOf(), y.copyOf(), score.copyOf(), w, h)
}
