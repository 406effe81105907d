package com.dorviren.jointo

import androidx.compose.ui.graphics.Color
import kotlin.math.ln

val FollowColor = Color(0xFFFF9F1C)

val RatioGuides = listOf("9:16", "1:1", "16:9")

// Zoom range 0.1x..8x expressed as log2 values.
private val ZOOM_LOG_RANGE = (ln(0.1f) / ln(2f))..(ln(8f) / ln(2f))

fun EditorState.changeSafeArea(on: Boolean) {
    showSafeArea = on
    Prefs.of("jointo").put("view.safeArea", on)
    bump()
}

fun EditorState.changeRatioGuide(r: String?) {
    ratioGuide = r
    // A null guide is stored as an empty string.
    Prefs.of("jointo").put("view.ratioGuide", r.orEmpty())
    bump()
}

fun EditorState.changeLookThrough(on: Boolean) {
    lookThrough = on
    bump()
}

fun EditorState.setBlink(on: Boolean) {
    studioAction { project.idleBlink = on }
}

// Point at (u, v) across the frame quad whose corners are stored as x/y pairs in f.
fun framePt(f: FloatArray, u: Float, v: Float): FloatArray =
    floatArrayOf(f[0] + u * (f[2] - f[0]) + v * (f[6] - f[0]), f[1] + u * (f[3] - f[1]) + v * (f[7] - f[1]))

// Framing guide for the chosen aspect ratio, as a box (left, top, right, bottom)
// in fractions of a w x h frame; null when the ratio can't be parsed.
fun ratioBox(w: Int, h: Int, ratio: String): FloatArray? {
    val p = ratio.split(":").mapNotNull { it.toFloatOrNull() }
    // Unparseable parts are dropped first, so "a:9" fails the size check, as does a zero side.
    if (p.size != 2 || p[0] <= 0f || p[1] <= 0f) return null
    val ar = p[0] / p[1]; val frame = w.toFloat() / h
    // When the frame is wider than the ratio, the box keeps full height at k of the width. For
    // example, 9:16 in 1920x1080 gives k≈0.316, spanning 0.342..0.658.
    return if (ar < frame) (ar / frame).let { k -> floatArrayOf((1f - k) / 2f, 0f, (1f + k) / 2f, 1f) }
    else (frame / ar).let { k -> floatArrayOf(0f, (1f - k) / 2f, 1f, (1f + k) / 2f) }
}
