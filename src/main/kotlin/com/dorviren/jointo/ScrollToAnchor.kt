package com.dorviren.jointo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.roundToInt

/**
 * Scrolls [hs] so that content x [x] sits at viewport x [viewX]. Waits one frame first, so a zoom
 * that has just widened the content is laid out before the scroll is clamped to it.
 */
suspend fun scrollToAnchor(hs: ScrollState, x: Float, viewX: Float) {
    withFrameNanos { }
    hs.scrollTo((x - viewX).roundToInt().coerceIn(0, hs.maxValue))
}
