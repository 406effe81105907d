package com.dorviren.jointo

/**
 * Turns a per-item key function into an index-based one.
 */
class ItemKeyLambda(key: (Any?) -> Any?, items: List<Any?>) : Function1<Int, Any?> {
    private val key : (Any?) -> Any?

    private val items : List<Any?>

    init {
        this.key = key
        this.items = items
    }

    /**
     * idx must be a valid index into items, or the lookup throws.
     */
    override operator fun invoke(idx: Int): Any? {
        return key(items[idx])
    }
}
