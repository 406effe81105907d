/*
 * Holds one drawable shape: its PartKind, number parameters, fill, stroke and shadow settings,
 * bone index and role, plus a built Path kept only in memory.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Path

class Part(
    var kind: PartKind,
    var nums: FloatArray,
    var fill: Int,
    var stroke: Int = 0,
    var strokeW: Float = 0f,
    var shadow: Boolean = true,
    override var bone: Int = -1,
    var role: String = "",
) : Element() {

    @Transient
    var cache: Path? = null // built path, not serialized

    /**
     * nums.copyOf() gives the copy its own array, so editing one part's numbers leaves the other's
     * unchanged.
     */
    override fun copyElement() = Part(kind, nums.copyOf(), fill, stroke, strokeW, shadow, bone, role).meta(this)

}
