/*
 * Turns a seed and two integer indices into repeatable pseudo-random values without keeping any
 * state.
 */
package com.dorviren.jointo

/** Deterministic pseudo-random hash. */
object FxRand {
    fun raw(seed: Int, i: Int, k: Int): Int {
        var h = seed * -1640531535 xor (i * -2048144777) xor (k * -1028477379)
        h = h xor (h ushr 15); h *= 739982445; h = h xor (h ushr 12); h *= 695872825; h = h xor (h ushr 15)
        return h
    }
    /**
     * Keeps the low 24 bits and divides by 2^24, giving a value from 0 up to just under 1.
     */
    fun hash(seed: Int, i: Int, k: Int): Float = ((raw(seed, i, k) and 0xFFFFFF)) / 16777216f
}
