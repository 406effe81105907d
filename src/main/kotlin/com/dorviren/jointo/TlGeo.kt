package com.dorviren.jointo

/**
 * Şerit çizelgesinin yatay geometrisi TEK yerde yaşar: zaman ↔ piksel.
 */
class TlGeo(val padL: Float, val pps: Float, val span: Float) {
    fun x(t: Float) = padL + t * pps
    /**
     * Inverse of x, clamped to 0 to span. A point left of padL maps to 0.
     */
    fun t(x: Float) = ((x - padL) / pps).coerceIn(0f, span)
}
