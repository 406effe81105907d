/*
 * Turns presses on a resize handle into either a double-tap reset or a vertical drag that changes
 * height. Each gesture consumes its first down, and a second down within 350 ms of the stored tap
 * time calls reset instead of dragging. Otherwise the start window y and current height are
 * captured, dragging is set true, and each move passes a new height to resize. The drag ends on
 * release, when the pointer is lost, or when the coordinates detach. Callbacks are read through
 * State at call time, so the latest lambdas run.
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

/**
 * 리사이즈 핸들의 포인터 입력. 350ms 안에 두 번 누르면 초기화하고,
 * 누른 채 세로로 끌면 높이를 바꾼 뒤 손을 떼면 종료 콜백을 부른다.
 */
internal class ResizeHandlePointerInput(
    private val lastTap: MutableState<Long>,
    private val reset: State<() -> Unit>,
    private val coords: MutableState<LayoutCoordinates?>,
    private val cur: State<() -> Float>,
    private val dragging: MutableState<Boolean>,
    private val resize: State<(Float) -> Unit>,
    private val end: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()
            val now = System.currentTimeMillis()
            if (now - lastTap.value < 350L) {
                lastTap.value = 0L
                reset.value()
                return@awaitEachGesture
            }
            lastTap.value = now
            // With no coordinates the gesture stops here, after lastTap has already been updated.
            val c = coords.value ?: return@awaitEachGesture
            val y0 = c.localToWindow(down.position).y
            val h0 = cur.value()
            var drag = false
            dragging.value = true
            while (true) {
                val e = awaitPointerEvent()
                @Suppress("LoopWithTooManyJumpStatements")
                val ch = e.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) {
                    break
                }
                val o = coords.value
                val ld = if (o != null && o.isAttached) {
                    o
                } else {
                    break
                }
                val y = ld.localToWindow(ch.position).y
                if (abs(y - y0) > 1f) {
                    drag = true
                }
                // Window y grows downward, so dragging up adds height; pixels are divided by
                // density, e.g. moving up 30 px at density 3 gives h0 + 10.
                val newH = h0 - (y - y0) / density
                resize.value(newH)
                ch.consume()
            }
            dragging.value = false
            // A press that never moved more than 1 px keeps its tap time so it can pair into a
            // double tap; a real drag clears the time.
            if (drag) {
                lastTap.value = 0L
                end.value()
            }
        }
    }
}
