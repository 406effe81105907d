/*
 * Pace levels whose factor k scales path speed, hop length and stride.
 */
package com.dorviren.jointo

enum class PathPace(private val labelKey: String, val k: Float) {
    SLOW("Yavaş", 0.6f), NORMAL("Normal", 1f), FAST("Hızlı", 1.6f);

    val label: String get() = tr(labelKey)
}
