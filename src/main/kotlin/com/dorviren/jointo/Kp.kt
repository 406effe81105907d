/*
 * Names the 17 body keypoint indices, 0 through 16, which size and index per-keypoint arrays such
 * as the smoother's filters, and lists index pairs joining the shoulders, hips and limbs.
 */
package com.dorviren.jointo

object Kp {
    const val NOSE = 0
    const val LEFT_EYE = 1; const val RIGHT_EYE = 2
    const val LEFT_EAR = 3; const val RIGHT_EAR = 4
    const val LEFT_SHOULDER = 5; const val RIGHT_SHOULDER = 6
    const val LEFT_ELBOW = 7; const val RIGHT_ELBOW = 8
    const val LEFT_WRIST = 9; const val RIGHT_WRIST = 10
    const val LEFT_HIP = 11; const val RIGHT_HIP = 12
    const val LEFT_KNEE = 13; const val RIGHT_KNEE = 14
    const val LEFT_ANKLE = 15; const val RIGHT_ANKLE = 16
    /**
     * One past the highest index, so arrays sized by it cover every keypoint.
     */
    const val COUNT = 17

    /**
     * Face points 0 to 4 appear in no pair.
     */
    val LINES = listOf(
        LEFT_SHOULDER to RIGHT_SHOULDER, LEFT_HIP to RIGHT_HIP,
        LEFT_SHOULDER to LEFT_HIP, RIGHT_SHOULDER to RIGHT_HIP,
        LEFT_SHOULDER to LEFT_ELBOW, LEFT_ELBOW to LEFT_WRIST,
        RIGHT_SHOULDER to RIGHT_ELBOW, RIGHT_ELBOW to RIGHT_WRIST,
        LEFT_HIP to LEFT_KNEE, LEFT_KNEE to LEFT_ANKLE,
        RIGHT_HIP to RIGHT_KNEE, RIGHT_KNEE to RIGHT_ANKLE,
    )
}
