/*
 * Maps a list index to the key computed from the item stored there.
 */
package com.dorviren.jointo

class DjLibraryPanelKeyItems(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
