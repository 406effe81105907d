/*
 * Wraps a Skia region that starts empty or as an integer rectangle. setPath can then refill it
 * with a path clipped by another region.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.IRect

class Region() {
    internal val sk = org.jetbrains.skia.Region()
    constructor(l: Int, t: Int, r: Int, b: Int) : this() { sk.setRect(IRect.makeLTRB(l, t, r, b)) }
    fun setPath(p: Path, clip: Region) = sk.setPath(p.sk, clip.sk)
    fun contains(x: Int, y: Int) = sk.contains(x, y)
}
