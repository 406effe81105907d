/*
 * Turns a list index into the key computed for the Scene at that position.
 */
package com.dorviren.jointo

class NewProjectItemKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<Scene>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
