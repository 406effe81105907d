/*
 * Orders Snap.Box values by top edge; a value of any other type fails its cast.
 */
package com.dorviren.jointo

import java.util.Comparator

class BoxByTop<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) =
        compareValues((a as Snap.Box).t, (b as Snap.Box).t)
}
