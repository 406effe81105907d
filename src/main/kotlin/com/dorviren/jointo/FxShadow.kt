package com.dorviren.jointo

/** Drop shadow. */
data class FxShadow(val c: Int, val blur: Float, val dx: Float, val dy: Float)
