/*
 * Maps a grid index to whatever key the given function assigns to that item.
 */
package com.dorviren.jointo

internal class ElementsSheetKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
