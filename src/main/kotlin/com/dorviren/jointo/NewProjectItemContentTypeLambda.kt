/*
 * Maps a list index to the content type computed for that Scene; an out-of-range index throws.
 */
package com.dorviren.jointo

class NewProjectItemContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Scene>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
