/*
 * Loop modes; label runs the stored text through tr, and next wraps from PINGPONG back to LOOP.
 */
package com.dorviren.jointo

enum class LoopMode(private val tl: String) {
    LOOP("Döngü"),
    ONCE("Sonda dur"),
    PINGPONG("Gidiş-dönüş");

    val label get() = tr(tl)

    val next get() = entries[(ordinal + 1) % entries.size]
}
