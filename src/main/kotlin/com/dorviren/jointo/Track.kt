/*
 * Stores the keys of one animated target (a bone, the camera or a named layer) and samples them
 * over time. valueAt walks adjacent key pairs and assumes keys ascend in t, which sort provides.
 * An AUTO ease blends with cubic Hermite using neighbour-derived tangents, and any other ease
 * blends linearly through the key's ease curve.
 */
package com.dorviren.jointo

import kotlin.math.abs

/** Bir öznitelik için anahtar dizisi. bone: kemik indeksi, CAMERA veya katman. */
class Track(val bone: Int, val keys: MutableList<Key> = mutableListOf(),
            val layer: String? = null) {
    fun copyTrack() = Track(bone, keys.map { it.copyKey() }.toMutableList(), layer)

    val isLayer: Boolean get() = layer != null
    val isCamera: Boolean get() = layer == null && bone == CAMERA
    val isBone: Boolean get() = layer == null && bone != CAMERA
    /**
     * Root tracks store bone as -(root+1), so bone -1 gives root 0 and bone -3 gives root 2.
     * rootTrack is the inverse.
     */
    val rootBone: Int get() = if (isBone && bone < 0) -bone - 1 else -1

    fun sort() { keys.sortBy { it.t } }

    /** t zamanında interpolasyonlu değer — kanallar halinde */
    fun valueAt(t: Float): FloatArray? {
        if (keys.isEmpty()) return null
        if (t <= keys.first().t) return keys.first().v
        if (t >= keys.last().t) return keys.last().v
        for (i in 0 until keys.size - 1) {
            val a = keys[i]; val b = keys[i + 1]
            // Moves on while t is less than 5e-4 before b, so a time just under a key is sampled
            // from the next segment, where it starts at that key.
            if (t >= b.t - 5e-4f) continue
            val span = b.t - a.t
            // Keys with equal times give a zero span, so f is 1 and the result is b's value.
            val f = if (span <= 0f) 1f else ((t - a.t) / span).coerceIn(0f, 1f)
            // AUTO: kübik Hermite; teğetler komşu anahtarlardan EaseMath.autoTangent ile hesaplanır.
            if (a.ease == Ease.AUTO && span > 0f) {
                val f2 = f * f; val f3 = f2 * f
                val h00 = 2 * f3 - 3 * f2 + 1
                val h10 = f3 - 2 * f2 + f
                val h01 = -2 * f3 + 3 * f2
                val h11 = f3 - f2
                return FloatArray(a.v.size) { c ->
                    val p0 = a.v[c]
                    // If b has fewer channels, a missing channel keeps a's value.
                    val p1 = if (c in b.v.indices) b.v[c] else p0
                    h00 * p0 + h10 * span * EaseMath.autoTangent(keys, i, c) +
                        h01 * p1 + h11 * span * EaseMath.autoTangent(keys, i + 1, c)
                }
            }
            val g = a.ease.apply(f, a.bz)
            return FloatArray(a.v.size) { c ->
                val p0 = a.v[c]; val p1 = if (c in b.v.indices) b.v[c] else p0
                p0 + (p1 - p0) * g
            }
        }
        return keys.last().v
    }

    fun keyNear(t: Float, tol: Float): Key? =
        keys.minByOrNull { abs(it.t - t) }?.takeIf { abs(it.t - t) <= tol }

    companion object {
        const val ROOT = -1; const val CAMERA = -100000
        fun rootTrack(root: Int) = -(root + 1)
        val LAYER_IDENTITY = floatArrayOf(0f, 0f, 1f, 0f, 1f)
        val CAMERA_IDENTITY = floatArrayOf(0f, 0f, 1f, 0f)
    }
}
