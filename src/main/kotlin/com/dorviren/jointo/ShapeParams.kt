/*
 * Holds six immutable shape values, where type, fill and rgb default to zero when left out.
 */
package com.dorviren.jointo

data class ShapeParams(
    val par: Int,
    val len: Float,
    val deg: Double,
    val type: Int = 0,
    val fill: Int = 0,
    val rgb: Int = 0,
)
