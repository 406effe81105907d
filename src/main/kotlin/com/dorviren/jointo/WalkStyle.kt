/*
 * Declares walk and run presets as fixed sets of numeric parameters, each paired with a label key
 * that is translated when read.
 */
package com.dorviren.jointo

/**
 * Yürüyüş/koşu preset'i.
 */
enum class WalkStyle(
    private val labelKey: String,
    val n: Int,
    val a: Float,
    val k: Float,
    val s: Float,
    val elbow: Float,
    val lean: Float,
    val b: Float
) {
    NORMAL(labelKey = "Normal", n = 12, a = 26f, k = 30f, s = 24f, elbow = 14f, lean = 2f, b = 7f),
    SNEAK (labelKey = "Sinsi",  n = 14, a = 18f, k = 40f, s = 14f, elbow = 40f, lean = 8f, b = 4f),
    STRUT (labelKey = "Havalı", n = 12, a = 30f, k = 34f, s = 30f, elbow = 14f, lean = -4f, b = 10f),
    TIRED (labelKey = "Yorgun", n = 12, a = 16f, k = 20f, s = 10f, elbow = 14f, lean = 10f, b = 3f),
    /**
     * RUN has the smallest n and the largest value in every other numeric field except lean, which
     * it shares with TIRED.
     */
    RUN   (labelKey = "Koşu",   n = 8,  a = 42f, k = 58f, s = 50f, elbow = 55f, lean = 10f, b = 14f);

    /**
     * Calls tr on every read, so the label is not fixed when the enum is created.
     */
    val label: String get() = tr(labelKey)
}
