/*
 * Runs one press-and-drag scrub on the ruler, seeking the playhead through rulerSeekTo on the
 * press and on each move. While the pointer rests, each 16 ms poll retries drag.edgeScroll, and
 * the seek repeats whenever that returns true. drag.scrubbing stays set for the whole gesture, and
 * finally clears it and drag.badge, even on cancellation.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

suspend fun AwaitPointerEventScope.rulerScrub(
    drag: FrameDragUi,
    coords: MutableState<LayoutCoordinates?>,
    geoS: State<TlGeo>,
    project: Project,
    span: Float,
    dens: Float,
    state: EditorState
) {
    val down = awaitFirstDown()
    drag.scrubbing = true
    val scrubCoords = coords.value
    // The position is kept in window coordinates because local ones go stale once the ruler
    // scrolls; null here skips edge scrolling until a move records a position.
    var lastWin = scrubCoords?.let { if (it.isAttached) it.localToWindow(down.position) else null }
    var moved = false
    try {
        rulerSeekTo(geoS, project, span, dens, state, drag, coords, down.position.x)
        down.consume()
        while (true) {
            // Polls every 16 ms so edge scrolling continues while the pointer holds still.
            val event = withTimeoutOrNull(16) { awaitPointerEvent() }
            if (event == null) {
                lastWin?.let { win ->
                    coords.value?.takeIf { it.isAttached }?.let { coordinates ->
                        if (moved && drag.edgeScroll(win.x, density)) {
                            rulerSeekTo(geoS, project, span, dens, state, drag, coords, coordinates.windowToLocal(win).x)
                        }
                    }
                }
                continue
            }

            // The gesture ends when the original pointer is missing from the event or released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@rulerScrub
            if (!change.pressed) return@rulerScrub
            // Past 3 dp of horizontal travel (7.5 px at density 2.5), moved stays true, so a press
            // that never moves never edge-scrolls.
            if (abs(change.position.x - down.position.x) > 3f * density) moved = true
            val scrubCoordinates = coords.value?.takeIf { it.isAttached }
            lastWin = scrubCoordinates?.localToWindow(change.position)
            rulerSeekTo(geoS, project, span, dens, state, drag, coords, change.position.x)
            change.consume()
        }
    } finally {
        drag.scrubbing = false
        drag.badge = null
    }
}
