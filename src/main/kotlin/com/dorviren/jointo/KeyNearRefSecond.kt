/*
 * Works like KeyNearRef: it passes a lane and an x position, with the held density, project and
 * geometry, on to keyNear.
 */
package com.dorviren.jointo

class KeyNearRefSecond(private val density: Float, private val project: Project, private val geoS: androidx.compose.runtime.State<TlGeo>): (Lane, Float) -> Pair<Track, Key>? {
    override fun invoke(lane: Lane, x: Float): Pair<Track, Key>? = keyNear(density, project, geoS, lane, x)
}
