/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.dorviren.jointo

internal object ElementsSheetNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
