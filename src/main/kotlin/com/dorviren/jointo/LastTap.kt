/*
 * Holds three mutable fields, defaulting to zero, zero and minus one.
 */
package com.dorviren.jointo

internal class LastTap {
    var t: Long = 0
    var kind: Int = 0
    var i: Int = -1
}
