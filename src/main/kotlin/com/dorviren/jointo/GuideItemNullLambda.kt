/*
 * A stateless function that returns null for any item it receives.
 */
package com.dorviren.jointo

object GuideItemNullLambda : Function1<Any, Nothing?> {
    override fun invoke(item: Any) = null
}
