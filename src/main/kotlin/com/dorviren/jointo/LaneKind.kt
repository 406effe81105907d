package com.dorviren.jointo

/** A timeline lane's kind (labels come from strings at render time). */
sealed class LaneKind {
    /**
     * Object kinds are singletons. Class kinds lack equals, so two instances with the same index
     * or id compare unequal.
     */
    object Frames : LaneKind()
    class Puppet(val g: Int) : LaneKind()
    class Bone(val b: Int) : LaneKind()
    object Camera : LaneKind()
    class Follow(val i: Int) : LaneKind()
    class PathL(val id: String) : LaneKind()
    class LayerL(val id: String) : LaneKind()
    class Fx(val id: String) : LaneKind()
    class LightL(val id: String) : LaneKind()
    object Music : LaneKind()
    class Clip(val i: Int) : LaneKind()
    object Hint : LaneKind()
}
