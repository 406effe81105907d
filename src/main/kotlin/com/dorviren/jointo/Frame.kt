/*
 * Holds one frame's elements per layer, its pose and hold count, plus a revision counter and an
 * id.
 */
package com.dorviren.jointo

class Frame(
    val layers: MutableList<MutableList<Element>>,  // [layer][element]
    var pose: Pose = Pose(),
    /** Hold duration (default 1). */
    var hold: Int = 1,
) {
    /**
     * FrameApply.apply increments this each time it writes into the frame.
     */
    @Transient
    var rev: Int = 0                                             // frame-level content revision
    var id: String = Ids.next()
    /**
     * Copies each element and the pose and keeps hold, but the copy starts at rev 0 with an id
     * from a new Ids.next() call.
     */
    fun deepCopy(): Frame =
        Frame(layers.map { l -> l.map { it.copyElement() }.toMutableList() }.toMutableList(), pose.copyPose(), hold)
}
