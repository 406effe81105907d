/*
 * Gives every brush row index a null content type; items[index] still throws on a bad index.
 */
package com.dorviren.jointo

class BrushRowContentType(val items: List<Brush>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
