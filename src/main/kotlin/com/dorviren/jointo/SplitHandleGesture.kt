/*
 * Handles one press on a split handle. A press within 350 ms of the last tap fires onDoubleTap.
 * Any other press starts a vertical drag that reports the window-space y offset from the press
 * point to onDrag, between onDragStart and onDragEnd.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.splitHandleGesture(
    lastTap: MutableState<Long>,
    onDoubleTap: State<() -> Unit>,
    coords: MutableState<LayoutCoordinates?>,
    dragging: MutableState<Boolean>,
    onDragStart: State<() -> Unit>,
    onDrag: State<(Float) -> Unit>,
    onDragEnd: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    val now = System.currentTimeMillis()
    if (now - lastTap.value < 350L) {
        // Clearing the time keeps a third quick tap from counting as another double tap.
        lastTap.value = 0L
        onDoubleTap.value()
        return
    }
    lastTap.value = now
    val c0 = coords.value ?: return
    // Window coordinates keep the offset stable while the handle itself moves.
    val y0 = c0.localToWindow(down.position).y
    var moved = false
    dragging.value = true
    onDragStart.value()
    while (true) {
        val event = awaitPointerEvent()
        val ch = event.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed) break
        val c = coords.value ?: break
        if (!c.isAttached) break
        val y = c.localToWindow(ch.position).y
        if (abs(y - y0) > 1f) moved = true
        onDrag.value(y - y0)
        ch.consume()
    }
    dragging.value = false
    // A drag over 1 px clears the tap time, so the next press is not a double tap.
    if (moved) lastTap.value = 0L
    onDragEnd.value()
}
