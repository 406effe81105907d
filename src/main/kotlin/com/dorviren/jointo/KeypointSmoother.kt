package com.dorviren.jointo

/** One filter per keypoint; resets a keypoint when it drops below threshold.
 *  Coords are filtered in normalized (0..1) space. */
class KeypointSmoother(private val minScore: Float = 0.3f) {
    private val fx = Array(Kp.COUNT) { OneEuro() }
    private val fy = Array(Kp.COUNT) { OneEuro() }

    fun reset() { fx.forEach { it.reset() }; fy.forEach { it.reset() } }

    fun apply(k: Keypoints, tNanos: Long): Keypoints {
        // Normalize by the longer side so both axes share one scale, e.g. 640x480 divides x and y
        // by 640.
        val n = maxOf(k.w, k.h).toFloat()
        val r = k.copy()
        for (i in 0 until Kp.COUNT) {
            // A low-score keypoint keeps its raw coords and restarts its filters, so it does not
            // blend with a stale position when it returns.
            if (k.score[i] < minScore) { fx[i].reset(); fy[i].reset(); continue }
            r.x[i] = fx[i].filter(k.x[i] / n, tNanos) * n
            r.y[i] = fy[i].filter(k.y[i] / n, tNanos) * n
        }
        return r
    }
}
