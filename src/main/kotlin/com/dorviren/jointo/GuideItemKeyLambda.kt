/*
 * Turns a list index into the key computed for the Lesson at that position.
 */
package com.dorviren.jointo

class GuideItemKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<Lesson>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
