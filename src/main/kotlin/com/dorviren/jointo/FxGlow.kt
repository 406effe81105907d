package com.dorviren.jointo

/** Leuchthalo (Glow). */
data class FxGlow(val c: Int, val blur: Float)
