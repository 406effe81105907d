package com.dorviren.jointo

/**
 * The ready-made transition curves of the Bezier editor, as (untranslated name, x1 y1 x2 y2) pairs in
 * cubic-bezier form. "Geri sekme" overshoots past 1 before settling, "Geri çekil" dips below 0
 * before starting; the ends are always 0 and 1.
 */
object BezierPresets {
    val ALL: List<Pair<String, FloatArray>> = listOf(
        "Yumuşak" to EaseMath.BEZIER_DEFAULT.copyOf(),
        "Hızlı başla" to floatArrayOf(0f, 0f, 0.58f, 1f),
        "Hızlı bitir" to floatArrayOf(0.42f, 0f, 1f, 1f),
        "Sert" to floatArrayOf(0.7f, 0f, 0.3f, 1f),
        "Geri sekme" to floatArrayOf(0.34f, 1.56f, 0.64f, 1f),
        "Geri çekil" to floatArrayOf(0.36f, 0f, 0.66f, -0.56f),
    )
}
