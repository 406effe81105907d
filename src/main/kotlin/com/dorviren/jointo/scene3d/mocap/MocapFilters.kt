package com.dorviren.jointo.scene3d.mocap

import kotlin.math.PI

// ── One-Euro filtresi: kesim frekansı ve zaman adımından yumuşatma katsayısı. ──
fun oneEuroAlpha(cutoff: Double, dt: Double): Double {
    val tau = 1.0 / (2.0 * PI * cutoff)
    // For example, cutoff 1 Hz and dt 1/30 s give tau ≈ 0.159 and alpha ≈ 0.173.
    return 1.0 / (1.0 + tau / dt)
}
