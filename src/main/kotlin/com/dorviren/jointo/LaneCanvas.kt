/*
 * Draws one timeline lane on a Compose canvas and routes its pointer input. The canvas records its
 * layout coordinates, and frame lanes also share them with the frame-drag state. Two pointer
 * handlers are keyed on the lane id: a hover and cursor loop, and a per-gesture handler. Values
 * that change between recompositions reach these long-lived handlers through state holders, so the
 * handlers see current values without restarting.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

@Composable
internal fun LaneCanvas(
    state: EditorState, lane: Lane, odd: Boolean, w: Dp, span: Float,
    measurer: TextMeasurer, waves: WaveCache, thumbs: ThumbCache, drag: FrameDragUi,
    hoverOf: () -> Pair<String, Float>?, scope: CoroutineScope, geoS: State<TlGeo>,
    seekTo: (Float) -> Unit, keyNear: (Lane, Float) -> Pair<Track, Key>?,
    tracksOf: (Lane) -> List<Track>,
    onHover: (Pair<String, Float>?) -> Unit, onMenu: (Float, Offset) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val project = state.project
    // timing revisions are mixed into the tick so either change forces a redraw
    val tick = state.tick + state.timingRev * 7919
    val fi = state.frameIndex
    // The pointer blocks restart only when lane.id changes, so they read lane, span and the
    // lambdas through these holders to get the newest values.
    val laneS = rememberUpdatedState(lane)
    val spanS = rememberUpdatedState(span)
    val keyNearS = rememberLatest(keyNear)
    val tracksOfS = rememberUpdatedState(tracksOf)
    // Filled by onGloballyPositioned and read by both pointer handlers to map positions within the
    // lane.
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val cursor = remember { mutableStateOf(TlCursor.DEFAULT) }
    val keyMarquee = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val lastTap = remember { LastTap() }
    val isFrames = lane.kind == LaneKind.Frames
    val wv = waves.ver
    val tv = thumbs.ver
    Canvas(
        Modifier.width(w).height(lane.height)
            .background(if (odd) cs.surfaceVariant.copy(alpha = 0.45f) else Color.Transparent)
            .onGloballyPositioned {
                coords.value = it
                // Frame lanes also publish their coordinates to the drag state.
                if (isFrames) drag.laneCoords = it
            }
            .pointerHoverIcon(TlCursors.of(if (isFrames) drag.cursor else cursor.value))
            .pointerInput(lane.id) {
                // Copies the density into the drag state before the event loop starts.
                drag.density = density
                awaitPointerEventScope(
                    LaneCanvasPointerHandler(
                        laneS, onHover, lane, drag, state, geoS, keyNearS, spanS, cursor, coords, onMenu
                    ).pointerLoop
                )
            }
            .pointerInput(lane.id) {
                awaitEachGesture {
                    laneGesture(
                        laneS, spanS, state, geoS, drag, lastTap, keyNearS, seekTo, tracksOfS,
                        coords, cursor, keyMarquee
                    )
                }
            }
    ) {
        // read so the draw block is rebuilt when these change
        tick; wv; tv
        drawLane(
            geoS.value, span, cs, lane, state, thumbs, drag, measurer, project, fi,
            tracksOf, hoverOf, waves, scope, keyMarquee.value
        )
    }
}

fun cellTop(dens: Float): Float = 5f * dens

/**
 * Leaves a 5 dp margin at the top and at the bottom; with h = 60 and dens = 2, cells start at 10
 * and are 40 tall.
 */
fun cellHeight(h: Float, dens: Float): Float = h - 10f * dens

/** Consumes events of pointer [id] until it is released; false if the pointer goes away first. */
suspend fun AwaitPointerEventScope.waitUp(id: PointerId): Boolean {
    while (true) {
        val e = awaitPointerEvent()
        // Returns false when the tracked pointer is missing from an event.
        val ch = e.changes.firstOrNull { it.id == id } ?: return false
        ch.consume()
        if (!ch.pressed) return true
    }
}

/**
 * Caps the width at 40 dp; with h = 60 and dens = 2, min(24.8, 80) gives 24.8.
 */
fun plusCellW(h: Float, dens: Float): Float = min(cellHeight(h, dens) * 0.62f, 40f * dens)
