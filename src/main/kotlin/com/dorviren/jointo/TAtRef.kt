/*
 * Binds geometry state, so an x coordinate alone is mapped to a time through tAt.
 */
package com.dorviren.jointo

class TAtRef(private val geoS: androidx.compose.runtime.State<TlGeo>): (Float) -> Float {
    override fun invoke(x: Float): Float = tAt(geoS, x)
}
