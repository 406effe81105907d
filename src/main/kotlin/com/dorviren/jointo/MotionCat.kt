/*
 * Categories for grouping motions, each label passed through `tr` when read.
 */
package com.dorviren.jointo

enum class MotionCat(private val labelText: String) {
    WALK("Yürüme"),
    HEAD("Baş & Yüz"),
    EMOTION("Duygular"),
    DANCE("Dans"),
    JUMP("Zıplama"),
    IDLE("Boşta"),
    MINE("Hareketlerim");

    val label get() = tr(labelText)
}
