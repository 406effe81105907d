/*
 * Keyframed rotation track: sample clamps to the end keys and slerps between the two keys around
 * t, so times must ascend.
 */
package com.dorviren.jointo.scene3d.mocap

class QuatTrack(val bone: String, val times: DoubleArray, val values: List<Quat>) {

    fun sample(t: Double): Quat {
        if (times.isEmpty()) return Quat.IDENTITY
        if (t <= times.first()) return values.first()
        if (t >= times.last()) return values.last()
        val idx = times.binarySearch(t)
        if (idx >= 0) return values[idx]
        // A miss returns -(insertion point)-1, so hi indexes the first key after t.
        val hi = -idx - 1
        val lo = (hi - 1).coerceIn(0, times.size - 2)
        val f = (t - times[lo]) / (times[lo + 1] - times[lo])
        return Quat.slerp(values[lo], values[lo + 1], f)
    }
}
