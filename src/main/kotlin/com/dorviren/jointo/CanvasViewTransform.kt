/*
 * Handles wheel, move, enter and exit events over the canvas. A plain wheel pans the view, and a
 * wheel with Ctrl or Cmd zooms about the cursor. The new zoom and pan are passed to onTransform
 * and are not written to the state objects here. Moves update the hover point and the modifier
 * flag, and they publish the cursor in canvas units to any collaboration session. Exit clears
 * both.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import kotlin.math.pow

// ---- Pan / zoom / hover ----
internal suspend fun AwaitPointerEventScope.canvasViewTransform(
    zoomS: State<Float>,
    project: Project,
    panS: State<Offset>,
    onTransform: (Float, Offset) -> Unit,
    density: Float,
    hover: MutableState<Offset?>,
    hoverCmd: MutableState<Boolean>,
    state: EditorState
) {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        when (event.type) {
            PointerEventType.Scroll -> {
                val d = change.scrollDelta
                val z0 = zoomS.value
                if (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed) {
                    // ctrl/cmd + wheel = zoom about cursor
                    val z1 = (z0 * 1.12.pow((-d.y).toDouble()).toFloat()).coerceIn(SceneWorld.viewZoomMin(project), 8f)
                    val w = size.width.toFloat(); val h = size.height.toFloat()
                    val g0 = geomOf(project, w, h, z0, panS.value)
                    // g0[0] is the screen scale and g0[1], g0[2] the screen position of the canvas
                    // origin, so cx, cy is the canvas point under the cursor.
                    val cx = (change.position.x - g0[1]) / g0[0]
                    val cy = (change.position.y - g0[2]) / g0[0]
                    val s1 = geomOf(project, w, h, z1, Offset.Zero)[0]
                    // The new left and top put that same canvas point back under the cursor at
                    // scale s1.
                    val left = change.position.x - cx * s1
                    val top = change.position.y - cy * s1
                    // Pan is the left or top edge minus the centred edge position (w/2 -
                    // width*s1/2), which keeps the zoom consistent with geomOf.
                    val x = left - w / 2f + project.width * s1 / 2f
                    val y = top - h / 2f + project.height * s1 / 2f
                    onTransform(z1, Offset(x, y))
                } else {
                    // Without modifiers the view pans 48 dp per scroll unit, against the delta.
                    onTransform(z0, panS.value - Offset(d.x, d.y) * (48f * density))
                }
                change.consume()
            }
            PointerEventType.Move, PointerEventType.Enter -> {
                // no hover dot for touch pointers
                hover.value = if (change.type == PointerType.Touch) null else change.position
                hoverCmd.value = event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed
                // live cursor for collaborators (canvas units; offline no-op)
                Collab.session?.let { c -> val g = xfOf(state, project, size.width, size.height, zoomS.value, panS.value); c.cursorX = g.cx(change.position); c.cursorY = g.cy(change.position) }
            }
            // NaN coordinates mark the cursor as outside the canvas.
            PointerEventType.Exit -> { hover.value = null; Collab.session?.let { s -> s.cursorX = Float.NaN; s.cursorY = Float.NaN } }
            else -> {}
        }
    }
}
