package com.dorviren.jointo

/** One bone of a [Rig]: a straight length from its HEAD ([hx], [hy]) to its
 *  TAIL ([tx], [ty]) in picture coordinates. [parent] is the index of the
 *  bone it hangs off, or -1 for a root.
 *
 *  [min] and [max] bound the bone's angle in degrees; NaN (the default)
 *  leaves it free. */
class Bone(
    val parent: Int,
    var hx: Float,
    var hy: Float,
    var tx: Float,
    var ty: Float,
    var min: Float = Float.NaN,
    var max: Float = Float.NaN
) {
    /** True when both angle limits are set. */
    val limited: Boolean get() = !min.isNaN() && !max.isNaN()

    /** A copy of the bone with the same head, tail, parent and limits. */
    fun copyBone() = Bone(parent, hx, hy, tx, ty, min, max)
}
