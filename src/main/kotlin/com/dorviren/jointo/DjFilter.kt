/*
 * One-knob filter: negative values sweep a low-pass down, positive values sweep a high-pass up,
 * and the centre passes audio through.
 */
package com.dorviren.jointo

import kotlin.math.pow

class DjFilter {
    private val f = DjBiquad(); private var last = 0f
    fun process(bl: FloatArray, br: FloatArray, n: Int, v: Float) {
        if (kotlin.math.abs(v) < 0.02f) {
            if (kotlin.math.abs(last) >= 0.02f) f.reset(); last = v; return
        }
        if (v != last || kotlin.math.abs(last) < 0.02f) {
            // v = -1 gives 100 Hz and v = 1 gives 8000 Hz.
            if (v < 0f) f.lp(20000.0 * 0.005.pow(-v.toDouble()), 0.9)   // sweep → 100 Hz
            else f.hp(20.0 * 400.0.pow(v.toDouble()), 0.9)               // sweep → 8 kHz
            last = v
        }
        f.process(bl, br, n)
    }
}
