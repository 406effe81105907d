/*
 * Turns a mouse drag into a rectangle offset by the given bounds and stores it in
 * RecControl.picked. The drag's start and latest position go into the two caller-owned states
 * while dragging. On release the box is normalised, converted and kept only if large enough, and
 * picking mode ends either way.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.awt.Rectangle
import kotlin.math.abs

internal class RegionPickerDragHandler(
    private val start: MutableState<Offset?>,
    private val current: MutableState<Offset?>,
    private val bounds: Rectangle,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit =
        detectDragGestures(
            onDragStart = { o -> start.value = o; current.value = o },
            onDrag = { change, _ ->
                change.consume()
                current.value = change.position
            },
            onDragEnd = {
                val s = start.value; val c = current.value
                if (s != null && c != null) {
                    // Positions are divided by density before use. For example, start (300,200),
                    // end (100,500) and density 2 give x=50, y=100, w=100, h=150.
                    val x = minOf(s.x, c.x) / density
                    val y = minOf(s.y, c.y) / density
                    val w = abs(s.x - c.x) / density
                    val h = abs(s.y - c.y) / density
                    // A box of 40 or less on either side is ignored and leaves picked as it was.
                    if (w > 40f && h > 40f)
                        RecControl.picked = Rectangle(bounds.x + x.toInt(), bounds.y + y.toInt(), w.toInt(), h.toInt())
                }
                RecControl.picking = false
            }
        )
}
