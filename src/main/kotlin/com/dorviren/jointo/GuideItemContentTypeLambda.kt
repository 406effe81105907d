/*
 * Maps a list index to the content type computed for that Lesson; an out-of-range index throws.
 */
package com.dorviren.jointo

class GuideItemContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Lesson>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
