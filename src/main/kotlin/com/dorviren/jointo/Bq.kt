package com.dorviren.jointo

/** The music engine's per-channel biquad: the RBJ filters of [DjBiquad], run on its left memory. */
internal typealias Bq = DjBiquad
