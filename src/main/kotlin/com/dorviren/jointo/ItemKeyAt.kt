/*
 * Turns a per-family key function into a lookup by index into items.
 */
package com.dorviren.jointo

class ItemKeyAt(
    private val key: (GFamily) -> Any,
    private val items: List<GFamily>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
