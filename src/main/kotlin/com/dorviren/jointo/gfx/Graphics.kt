package com.dorviren.jointo.gfx

/** Conversion rayon de flou → sigma (sigma = rayon × 0,57735 + 0,5). */
fun radiusToSigma(r: Float): Float = if (r <= 0f) 0f else 0.57735f * r + 0.5f
