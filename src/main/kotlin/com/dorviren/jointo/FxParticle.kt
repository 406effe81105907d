package com.dorviren.jointo

/** One particle to draw. */
class FxParticle(
    val x: Float, val y: Float, val size: Float, val alpha: Float,
    val rot: Float, val flipX: Float, val tex: String, val tint: Int,
)
