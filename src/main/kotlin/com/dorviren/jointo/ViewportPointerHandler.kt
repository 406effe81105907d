/*
 * Runs an endless pointer loop for the viewport. A scroll that is not over an overlay zooms either
 * the shot camera, through the editor state, or the free edit camera. Mouse or pen movement
 * updates the shared hover position.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel

import kotlin.math.exp

/** Viewport'un pointer olaylarini izler:
 *  tekerlek = kamerayi yaklastir/uzaklastir, fare uzerinde durma = hover konumu. */
internal suspend fun AwaitPointerEventScope.handleViewportPointer(
    stateS: State<EditorState>, model: SceneModel?,
    overlays: SnapshotStateMap<String, Rect?>, hover: MutableState<Offset?>,
) {
    while (true) {
        val e = awaitPointerEvent()
        val c = e.changes.firstOrNull() ?: continue
        when (e.type) {
            PointerEventType.Scroll -> {
                // overlay'in ustunde degilse kamerayi yaklastir/uzaklastir
                if (!overOverlay(overlays, c.position)) {
                    // The zoom factor is exponential in the scroll, so opposite scrolls cancel: a
                    // delta of 1 gives about 1.13 and -1 about 0.89.
                    val k = exp(c.scrollDelta.y * 0.12f)
                    val st = stateS.value
                    if (st.s3.shotView)
                        // In shot view the third camera value is scaled; with no model nothing
                        // changes, but the event is still consumed.
                        model?.let { st.s3SetCamera(2, Scene3DEval.cameraValues(it, st.time)[2] * k) }
                    else {
                        val cam = st.s3.editCam.copy()
                        cam.distance = (cam.distance * k).coerceIn(0.4f, 200f)
                        st.s3.editCam = cam
                    }
                    c.consume()
                }
            }
            PointerEventType.Move, PointerEventType.Enter ->
                hover.value = if (c.type != PointerType.Touch) c.position else null
            PointerEventType.Exit -> hover.value = null
            else -> {}
        }
    }
}
