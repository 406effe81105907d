/*
 * Works like TAtRef: it maps an x coordinate to a time through tAt, using the held geometry state.
 */
package com.dorviren.jointo

class TAtRefSecond(private val geoS: androidx.compose.runtime.State<TlGeo>): (Float) -> Float {
    override fun invoke(x: Float): Float = tAt(geoS, x)
}
