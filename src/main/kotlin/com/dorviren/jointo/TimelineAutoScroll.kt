/*
 * Unless a drag, scrub or lane drag is active, a playhead within 24 dp of a visible edge or beyond
 * it triggers an animated scroll, clamped to the scroll range. During playback it lands 48 dp from
 * the left edge, and when paused it is centred.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

suspend fun autoScrollToPlayhead(
    drag: FrameDragUi,
    viewW: Dp,
    density: Float,
    state: EditorState,
    hs: ScrollState,
    geoS: State<TlGeo>
) {
    if (drag.active || drag.scrubbing || drag.laneDrag) return
    // Visible width in pixels, without the label column.
    val view = (viewW - LabelW).value * density
    val px = xAt(geoS, state.time)
    val margin = 24f * density
    if (px < hs.value + margin || px > hs.value + view - margin) {
        val target = if (state.playing) {
            px - margin * 2
        } else {
            px - view / 2f
        }.roundToInt().coerceIn(0, hs.maxValue)
        hs.animateScrollTo(target)
    }
}
