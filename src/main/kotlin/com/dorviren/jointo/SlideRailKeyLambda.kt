/*
 * Maps a list index to a key computed from that index and its item.
 */
package com.dorviren.jointo

class SlideRailKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any = key(index, items[index])
}
