/*
 * Snap choices, each giving grid steps per bar from the project's time signature.
 */
package com.dorviren.jointo

/** Izgara hassasiyeti. */
enum class MusicSnap(val label: String, val perBar: (MusicProject) -> Int) {
    BAR("Ölçü", { 1 }),
    BEAT("Vuruş", { it.tsNum }),
    /**
     * For example, 6/8 time gives 6*8/8 = 6 steps per bar.
     */
    EIGHTH("1/8", { it.tsNum * 8 / it.tsDen }),
    SIXTEENTH("1/16", { it.tsNum * 16 / it.tsDen }),
    OFF("Serbest", { 0 }),
}
