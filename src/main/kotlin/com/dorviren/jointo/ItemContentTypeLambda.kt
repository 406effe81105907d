/*
 * Turns a per-item content-type function into an index-based one by looking up items[idx]. An
 * index outside items throws.
 */
package com.dorviren.jointo

class ItemContentTypeLambda(
    contentType: (Any?) -> Any?,
    items: List<Any?>
) : Function1<Int, Any?> {
    private val contentType : (Any?) -> Any?

    private val items : List<Any?>

    init {
        this.contentType = contentType
        this.items = items
    }

    override operator fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
