/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.dorviren.jointo

object DjLibraryPanelNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
