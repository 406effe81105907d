package com.dorviren.jointo

import androidx.compose.ui.input.key.Key

/**
 * Keys that play the 16 pads, in pad order: four rows of four from the left edge of the keyboard
 * (1 2 3 4 · Q W E R · A S D F · Z X C V), the same 4×4 grid the pads are drawn in.
 */
val PAD_KEYS: List<Key> = listOf(
    Key.One, Key.Two, Key.Three, Key.Four,
    Key.Q, Key.W, Key.E, Key.R,
    Key.A, Key.S, Key.D, Key.F,
    Key.Z, Key.X, Key.C, Key.V,
)
