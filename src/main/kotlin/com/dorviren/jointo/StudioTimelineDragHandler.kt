/*
 * Pointer handler that turns Ctrl or Cmd plus the wheel into timeline zoom. It reads the time
 * under the cursor through tAtS and the scroll offset in hs, then writes the new factor into
 * zoomT. After that it launches scrollToAnchor on scope with the new content position of that
 * time.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

import kotlinx.coroutines.launch
import kotlin.math.pow

/** Ctrl/Cmd + 휠로 타임라인을 확대/축소하고, 커서 아래 시점을 같은 화면 위치에 유지. */
class StudioTimelineDragHandler(
    private val density: Float, private val drag: FrameDragUi,
    private val tAtS: androidx.compose.runtime.State<(Float) -> Float>, private val hs: androidx.compose.foundation.ScrollState,
    private val baseWS: androidx.compose.runtime.State<Float>, private val axisPad: Float, private val padR: Float, private val span: Float,
    private val scope: kotlinx.coroutines.CoroutineScope, private val zoomT: androidx.compose.runtime.MutableFloatState
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { while (true) { val e = awaitPointerEvent(PointerEventPass.Initial)
            if (e.type == PointerEventType.Scroll && (e.keyboardModifiers.isCtrlPressed || e.keyboardModifiers.isMetaPressed)) {
                // cx is the cursor x minus the label column width, which is scaled by density.
                val c = e.changes.firstOrNull() ?: continue; val cx = c.position.x - LabelW.value * density
                // Each wheel unit multiplies the zoom by 1.15, and the result is clamped to 1..12;
                // for example, z0 2 with delta -1 gives 2.3.
                val z0 = zoomT.floatValue; val z1 = (z0 * 1.15.pow(-c.scrollDelta.y.toDouble()).toFloat()).coerceIn(1f, 12f)
                // Nothing changes when clamping keeps the zoom the same or while lockPps is set; t
                // is read in content coordinates before the zoom is written.
                if (z1 != z0 && drag.lockPps == null) { val t = tAtS.value(cx + hs.value)
                    // pps1 is pixels per time unit at the new zoom; for example, base 1000, z1 2,
                    // pads 40 and 20 and span 10 give pps1 194, and t 3 gives nx 622.
                    zoomT.floatValue = z1; val pps1 = (baseWS.value * z1 - axisPad - padR) / span; val nx = axisPad + t * pps1
                    // Runs in a coroutine on scope and passes nx, the new content x of t, and cx,
                    // its x on screen.
                    scope.launch { scrollToAnchor(hs, nx, cx) } }
                // Modified wheel events are consumed even when the zoom is unchanged, so later
                // handlers see them as consumed.
                for (it in e.changes) it.consume()
            } } } }
}
