/*
 * Exposes timelineGesture as a pointer input handler. lastDown is created once for each invoke and
 * shared by every gesture that awaitEachGesture runs, so double-click timing carries over from one
 * gesture to the next.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Zaman çizelgesi dokunma/sürükleme makinesi. */
internal class TimelineGestureHandler(
    private val st: MusicEditorState,
    private val ruler: Float,
    private val lane: Float,
    private val secMenu: MutableState<Pair<Double, Offset>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val lastDown = longArrayOf(0)
        awaitEachGesture {
            timelineGesture(st, lastDown, ruler, lane, secMenu)
        }
    }
}
