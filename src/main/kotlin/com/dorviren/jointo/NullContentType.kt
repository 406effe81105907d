/*
 * Function object that returns null for any argument it receives.
 */
package com.dorviren.jointo

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
