/*
 * Turns raw pointer events on a lane canvas into hover reports, cursor choices and context-menu
 * requests. It reads them in the Initial pass, before other handlers. Lane kind, geometry, key
 * lookup and span are read through State on every event, so newer values apply without restarting
 * the loop. Frames lanes keep their hover position and cursor in the shared FrameDragUi, and other
 * lanes write cursorState. A secondary-button press is consumed and reported with a lane-local x
 * and a window position.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.layout.LayoutCoordinates

internal class LaneCanvasPointerHandler(
    private val laneState: State<Lane>,
    private val onHover: (Pair<String, Float>?) -> Unit,
    private val lane: Lane,
    private val drag: FrameDragUi,
    private val state: EditorState,
    private val geoState: State<TlGeo>,
    private val keyNearState: State<(Lane, Float) -> Pair<Track, Key>?>,
    private val spanState: State<Float>,
    private val cursorState: MutableState<TlCursor>,
    private val coords: MutableState<LayoutCoordinates?>,
    private val onMenu: (Float, Offset) -> Unit
) {
    /** Блок для awaitPointerEventScope: приостановка разрешена только на его приёмнике. */
    val pointerLoop: suspend AwaitPointerEventScope.() -> Unit = {
        while (true) { // Initial — до того, как события получат другие обработчики
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // Only the first change is inspected, and events that carry no changes are skipped.
            val c = ev.changes.firstOrNull() ?: continue
            val frames = laneState.value.kind == LaneKind.Frames
            when (ev.type) {
                PointerEventType.Move, PointerEventType.Enter -> {
                    onHover(lane.id to c.position.x)
                    // hoverPos follows the pointer even during a press or drag, but the cursor is
                    // recomputed only when nothing is pressed and no frame drag is active, so a
                    // running drag keeps its cursor.
                    if (frames) {
                        drag.hoverPos = c.position
                        if (!drag.active && !c.pressed) {
                            // The hit test needs the canvas height and density to size its zones.
                            // Its second result is not used here.
                            val (kind, _) = frameHitAt(state.project, geoState.value,
                                c.position, size.height.toFloat(), density)
                            drag.cursor = when {
                                ev.keyboardModifiers.isShiftPressed -> TlCursor.CROSS // с Shift — крестик независимо от зоны
                                kind == FrameHit.BODY -> TlCursor.GRAB
                                kind == FrameHit.EDGE -> TlCursor.RESIZE_H
                                kind == FrameHit.PLUS_BETWEEN || kind == FrameHit.PLUS_END -> TlCursor.HAND
                                else -> TlCursor.CROSS
                            }
                        }
                    } else if (!c.pressed) {
                        // State objects are passed instead of their values, so laneCursorAt reads
                        // the current geometry, lane and lookup itself.
                        cursorState.value = laneCursorAt(geoState, laneState, state,
                            keyNearState, drag, spanState, c.position.x)
                    }
                }
                PointerEventType.Exit -> {
                    onHover(null)
                    if (frames) {
                        drag.hoverPos = null
                        // An active drag keeps its cursor after the pointer leaves the canvas.
                        if (!drag.active) drag.cursor = TlCursor.DEFAULT
                    }
                }
                PointerEventType.Press -> {
                    if (ev.buttons.isSecondaryPressed) {
                        // The change is marked consumed in the Initial pass, before handlers in
                        // later passes receive it.
                        c.consume()
                        val c0 = coords.value
                        // Without layout coordinates there is no window position, so no menu
                        // request is sent.
                        if (c0 != null) onMenu(c.position.x, c0.localToWindow(c.position))
                    }
                }
                else -> {}
            }
        }
    }
}
