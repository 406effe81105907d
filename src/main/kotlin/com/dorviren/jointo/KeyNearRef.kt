/*
 * Binds density, project and geometry state, so a lane and an x position alone are enough to call
 * keyNear.
 */
package com.dorviren.jointo

class KeyNearRef(private val density: Float, private val project: Project, private val geoS: androidx.compose.runtime.State<TlGeo>): (Lane, Float) -> Pair<Track, Key>? {
    override fun invoke(lane: Lane, x: Float): Pair<Track, Key>? = keyNear(density, project, geoS, lane, x)
}
