/*
 * Orders RectF values by left edge; a value of any other type fails its cast.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import java.util.Comparator

class RectByLeft<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) =
        compareValues((a as RectF).left, (b as RectF).left)
}
