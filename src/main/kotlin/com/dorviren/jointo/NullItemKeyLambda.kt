package com.dorviren.jointo

/** Item key provider that assigns no key. */
object NullItemKeyLambda : Function1<Any?, Any?> {
    /**
     * Always returns null, ignoring the item it is given.
     */
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}
