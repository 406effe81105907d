package com.dorviren.jointo

// 特效条带
data class FxBand(val c: Int, val pad: Float)
