package com.dorviren.jointo

/** The effect chain's per-channel low/high-pass: the RBJ filters of [DjBiquad], run on its left memory. */
internal typealias Biquad = DjBiquad
