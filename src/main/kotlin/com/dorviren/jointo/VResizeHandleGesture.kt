/*
 * Turns presses on a resize handle into either a reset or a drag-resize: a second press soon after
 * the last one calls reset, otherwise the press starts a drag that reports a new size from
 * horizontal travel. The last tap time, layout coordinates and dragging flag are shared state with
 * the caller, and callbacks are read through State so each event uses the latest lambdas.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

internal class VResizeHandleGesture(
    private val leftEdge: Boolean,
    private val lastTap: MutableState<Long>,
    private val reset: State<() -> Unit>,
    private val coords: MutableState<LayoutCoordinates?>,
    private val cur: State<() -> Float>,
    private val dragging: MutableState<Boolean>,
    private val resize: State<(Float) -> Unit>,
    private val end: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val now = System.currentTimeMillis()
        // A second tap within 350 ms resets instead of starting a drag.
        if (now - lastTap.value < 350L) {
            lastTap.value = 0L
            reset.value()
            return@awaitEachGesture
        }
        lastTap.value = now
        val c0 = coords.value ?: return@awaitEachGesture
        // Window coordinates keep the measured travel independent of the handle's own position
        // shifting while it resizes.
        val start = c0.localToWindow(down.position).x
        val w0 = cur.value()
        dragging.value = true
        var moved = false
        while (true) {
            val ev = awaitPointerEvent()
            // The drag ends when the first pointer vanishes or lifts, or the coordinates are gone
            // or detached.
            val change = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val c = coords.value ?: break
            if (!c.isAttached) break
            val now2 = c.localToWindow(change.position).x
            if (abs(now2 - start) > 1f) moved = true
            // The pixel delta is divided by density, so 30 px at density 2 gives 15; from w0 100
            // that is 115 for a right edge and 85 for a left edge.
            val d = (now2 - start) / density
            resize.value(if (leftEdge) w0 - d else w0 + d)
            change.consume()
        }
        dragging.value = false
        // Clearing lastTap after a real drag stops the next press from counting as a double tap,
        // while a still press keeps its time.
        if (moved) {
            lastTap.value = 0L
            end.value()
        }
    }
}
