/*
 * Builds a list item key from an index and the item at that index.
 */
package com.dorviren.jointo

class PagesTabItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
