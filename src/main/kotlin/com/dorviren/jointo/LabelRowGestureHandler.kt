/*
 * Runs one pointer gesture at a time on a label row and decides whether it is a tap, a double tap
 * or a vertical drag. The gesture follows the first pressed pointer until it lifts, disappears or
 * the row loses its coordinates. Only movement past the threshold turns it into a drag, which
 * streams offsets to the reorder callback. lastTap outlives single gestures and is what links two
 * taps into a double tap.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

/** Одна корутина на весь жест метки: тап/дабл-тап и перетаскивание (reorder).
 *  Если координаты метки пропали во время тяги, шлётся финальный reorder без тапа. */
internal class LabelRowGestureHandler(
    private val onDouble: () -> Unit,
    private val onTap: () -> Unit,
    private val coords: MutableState<LayoutCoordinates?>,
    private val reorder: State<((dy: Float, released: Boolean) -> Unit)?>,
    private val lastTap: MutableState<Long>
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown()
        if (currentEvent.buttons.isSecondaryPressed) return@awaitEachGesture // ПКМ не обрабатывается как жест
        val c0 = coords.value ?: return@awaitEachGesture
        // Both points are taken in window space, so dy stays measured from the original press even
        // while the row itself shifts during reorder.
        val y0 = c0.localToWindow(down.position).y
        var moved = false
        var released = false
        var lastDy = 0f
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) { released = true; break }
            val cb = reorder.value
            val c = coords.value ?: break
            if (!c.isAttached) break
            val dy = c.localToWindow(ch.position).y - y0
            // The threshold only gates the start; for example, at density 2 the drag begins once
            // the pointer has moved more than 10 px, and after that every move is forwarded.
            if (cb != null && (moved || abs(dy) > 5f * density)) {
                moved = true; lastDy = dy
                cb(dy, false)
                ch.consume() // событие уходит в перетаскивание
            }
        }
        // This runs on every exit after a drag, including lost or detached coordinates, so reorder
        // always gets a closing released=true call, and no tap is reported.
        if (moved) reorder.value?.invoke(lastDy, true)
        if (released && !moved) {
            val now = System.currentTimeMillis()
            // Lifts less than 350 ms apart give onDouble, and lastTap is updated either way.
            if (now - lastTap.value < 350) onDouble() else onTap()
            lastTap.value = now
        }
    }
}
