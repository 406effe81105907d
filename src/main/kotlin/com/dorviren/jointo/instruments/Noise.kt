/*
 * Produces a repeatable pseudo-random sequence by xorshift-scrambling an integer state and scaling
 * it to roughly −1..1.
 */
package com.dorviren.jointo.instruments

/** Hızlı xorshift tabanlı, deterministik gürültü. */
class Noise(seed: Int = 0x1234567) {
    private var state = if (seed == 0) 1 else seed
    fun next(): Float {
        var x = state
        x = x xor (x shl 13); x = x xor (x ushr 17); x = x xor (x shl 5)
        state = x
        return x * (1f / 2147483648f) // ≈ [−1, 1)
    }
}
