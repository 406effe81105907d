package com.dorviren.jointo

class SlideRailContentTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
