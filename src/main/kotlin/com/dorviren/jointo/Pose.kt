package com.dorviren.jointo

/** One posture: root translation plus per-bone angles, offsets, scales, pins and stretch. */
class Pose(
    var dx: Float = 0f, var dy: Float = 0f,
    val angles: MutableMap<Int, Float> = mutableMapOf(),
    val offsets: MutableMap<Int, FloatArray> = mutableMapOf(),
    // Per-bone scale factors; a missing entry means 1.
    val sx: MutableMap<Int, Float> = mutableMapOf(),
    val sz: MutableMap<Int, Float> = mutableMapOf(),
    // Pinned points, one [x,y] pair per key. Taken from the first pose when interpolating.
    val pins: MutableMap<Int, FloatArray> = mutableMapOf(),
    // Per-bone stretch factor; a missing entry means 1 (no stretch).
    val st: MutableMap<Int, Float> = mutableMapOf()
) {
    companion object {
        fun lerp(a: Pose, b: Pose, t: Float): Pose {
            val angles = (a.angles.keys + b.angles.keys).associateWith {
                // A bone missing from one pose counts as angle 0 there. With t = 0.25, 10 in a and
                // nothing in b gives 7.5.
                val x = a.angles[it] ?: 0f; val y = b.angles[it] ?: 0f; x + (y - x) * t
            }.toMutableMap()
            val offsets = (a.offsets.keys + b.offsets.keys).associateWith {
                // offsetOf maps key 0 to dx/dy, so an offsets entry keyed 0 interpolates from the
                // root translation.
                val x = a.offsetOf(it); val y = b.offsetOf(it)
                floatArrayOf(x[0] + (y[0] - x[0]) * t, x[1] + (y[1] - x[1]) * t)
            }.toMutableMap()
            val sx = (a.sx.keys + b.sx.keys).associateWith {
                val x = a.scaleOf(it); val y = b.scaleOf(it); x + (y - x) * t
            }.toMutableMap()
            val sz = (a.sz.keys + b.sz.keys).associateWith {
                val x = a.sizeOf(it); val y = b.sizeOf(it); x + (y - x) * t
            }.toMutableMap()
            val st = (a.st.keys + b.st.keys).associateWith {
                val x = a.stretchOf(it); val y = b.stretchOf(it); x + (y - x) * t
            }.toMutableMap()
            // Pins are copied from a only, as fresh arrays, so editing the result never changes a.
            return Pose(
                a.dx + (b.dx - a.dx) * t, a.dy + (b.dy - a.dy) * t, angles, offsets, sx, sz,
                a.pins.mapValues { it.value.copyOf() }.toMutableMap(), st
            )
        }
    }

    /** Stretch factor for joint `i`, defaulting to 1 (no stretch). */
    fun stretchOf(i: Int): Float = st[i] ?: 1f

    /** Are all bones at their rest values? */
    val isRest: Boolean
        get() = dx == 0f && dy == 0f &&
            angles.values.all { it == 0f } &&
            offsets.values.all { it[0] == 0f && it[1] == 0f } &&
            sx.values.all { it == 1f } && sz.values.all { it == 1f } &&
            st.values.all { it == 1f }

    /**
     * Offset and pin arrays are copied one by one so the copy shares no mutable arrays.
     */
    fun copyPose() = Pose(
        dx, dy,
        angles.toMutableMap(),
        offsets.mapValues { it.value.copyOf() }.toMutableMap(),
        sx.toMutableMap(), sz.toMutableMap(),
        pins.mapValues { it.value.copyOf() }.toMutableMap(),
        st.toMutableMap()
    )

    fun scaleOf(i: Int): Float = sx[i] ?: 1f
    fun sizeOf(i: Int): Float = sz[i] ?: 1f

    /**
     * Joint 0 stands for the root, so its offset is read from dx/dy rather than the map. A missing
     * entry gets a fresh zero array that is not stored.
     */
    fun offsetOf(root: Int): FloatArray = if (root == 0) floatArrayOf(dx, dy) else offsets[root] ?: floatArrayOf(0f, 0f)
    fun setOffset(root: Int, x: Float, y: Float) {
        if (root == 0) { dx = x; dy = y } else offsets[root] = floatArrayOf(x, y)
    }
}
