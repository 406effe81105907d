/*
 * Maps each arrival direction to a short key, a unit vector and a label translated each time it is
 * read.
 */
package com.dorviren.jointo

/** Animasyonun geliş yönü ve birim vektörü. */
enum class AnimDir(val key: String, val vx: Float, val vy: Float, private val labelKey: String) {
    LEFT("l", -1f, 0f, "Soldan"),
    RIGHT("r", 1f, 0f, "Sağdan"),
    UP("u", 0f, -1f, "Yukarıdan"),
    DOWN("d", 0f, 1f, "Aşağıdan");

    val label get() = tr(labelKey)
}
