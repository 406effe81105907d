package com.dorviren.jointo

/**
 * The Bone tool's drag from press to release. Without Alt it draws a new bone: [bone] is the new
 * bone, whose tail follows the pointer. With Alt ([alt]) it moves a joint: [bone]'s tail and the
 * heads of its children follow the pointer.
 */
class BoneDrag(val bone: Int, val alt: Boolean)
