package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF

/** World bounds of scene elements, as the reframing and the checks measure them. */
object Bounds {

    /**
     * The element's box ([ElementAnim.box]) carried through its bone's matrix from [mats] when it
     * is bound to one; a new rect each call. Null when the element has nothing to measure (an
     * empty box), so callers skip it.
     */
    fun of(e: Element, mats: Array<Matrix>?, p: Project?): RectF? {
        val r = ElementAnim.box(e, p)
        if (mats != null && e.bone >= 0 && e.bone < mats.size) mats[e.bone].mapRect(r)
        return r.takeUnless { it.isEmpty() }
    }
}
