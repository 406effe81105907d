/*
 * Builds a row item's key by passing its index and brush to the supplied key function.
 */
package com.dorviren.jointo

class BrushRowItemKey(val key: (Int, Brush) -> Any, val items: List<Brush>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
