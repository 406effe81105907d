/*
 * Turns a per-family content-type function into a lookup by index into items.
 */
package com.dorviren.jointo

class ItemContentTypeAt(
    private val contentType: (GFamily) -> Any?,
    private val items: List<GFamily>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
