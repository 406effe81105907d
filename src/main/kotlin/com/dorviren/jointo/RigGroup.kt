package com.dorviren.jointo

/** One figure or any bone subset (name + start/count: the bones of this
 *  group are [start, start+count)).
 *
 *  [kind] selects the skeleton, [scale] is the group's size and [look]
 *  is an optional look path for this figure. */
class RigGroup(
    var name: String,
    val start: Int,
    val count: Int,
    val kind: String = "humanoid",
    var scale: Float = 1f,
    var look: String? = null
) {
    /** The group's motion, if any. */
    var anim: ElemAnim? = null
    /** Costume of this figure, if any. */
    var skin: String? = null
    /** Identity of this figure. */
    var id: String = Ids.next()
    /** The first bone of this group. */
    val root get() = start
    /**
     * The end is exclusive and count 0 holds no bone: start 10, count 5 covers bones 10 to 14.
     */
    fun contains(b: Int) = b in start until start + count
}
