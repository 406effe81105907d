/*
 * After a 16 ms frame delay, scrolls hs to nx minus cx, rounded and never negative.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

suspend fun edgeScrollToOffset(
    hs: ScrollState,
    nx: Float,
    cx: Float,
) {
    delay(16)
    hs.scrollTo((nx - cx).roundToInt().coerceAtLeast(0))
}
