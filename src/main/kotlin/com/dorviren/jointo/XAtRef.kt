/*
 * Binds geometry state, so a time alone is mapped to an x coordinate through xAt.
 */
package com.dorviren.jointo

class XAtRef(private val geoS: androidx.compose.runtime.State<TlGeo>): (Float) -> Float {
    override fun invoke(t: Float): Float = xAt(geoS, t)
}
