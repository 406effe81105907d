/*
 * Adapts a per-item content-type function so the grid can ask by index into a fixed item list.
 */
package com.dorviren.jointo

internal class ElementsSheetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
