package com.dorviren.jointo

class PagesTabItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is still indexed, so an out-of-range i throws.
        items[i]
        // items have no content type
        return null
    }
}
