package com.dorviren.jointo

/**
 * X position of time [t] on a key track [w] px wide whose keys span 0..[end] after a left padding
 * of [pad] px. Widths of 1 px or less after padding pin every key to the left edge. Example:
 * w=1000, pad=30, end=10, t=5 gives 30 + 0.5 × 970 = 515.
 */
fun trackCanvasXAt(pad: Float, end: Float, t: Float, w: Float): Float {
    val trackW = w - pad
    if (trackW <= 1f) return pad
    return pad + (t / end) * trackW
}
