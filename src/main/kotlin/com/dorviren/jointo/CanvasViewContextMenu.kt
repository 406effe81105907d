/*
 * Opens a canvas context menu when the secondary button is pressed, reading events on the Initial
 * pass. It maps the press into canvas coordinates and uses beginFxDrag as a hit test for an effect
 * handle. When no effect is hit and SELECT or POSE is active, it selects what lies under the
 * cursor. It then stores a CanvasMenu with any hit effect, light or locked item.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// ---- Right-click context menu (listens on the Initial pass) ----
internal suspend fun AwaitPointerEventScope.canvasViewContextMenu(
    state: EditorState,
    zoomS: State<Float>,
    panS: State<Offset>,
    density: Float,
    project: Project,
    tabletS: State<Boolean>,
    ctxMenu: MutableState<CanvasMenu?>
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            val secondary = event.buttons.isSecondaryPressed
            // Right-clicks are ignored during playback, while the pad is touched and while a path
            // is being edited.
            if (secondary && !state.playing && !state.padTouching && state.pathEdit == null) {
                val change = event.changes.firstOrNull() ?: continue
                val g = xfOf(state, project, size.width, size.height, zoomS.value, panS.value)
                val qx = g.cx(change.position); val qy = g.cy(change.position)
                val onFx = state.beginFxDrag(qx, qy, tolPx(tabletS, density) / g.k, 46f * density / g.k)
                // The drag is ended at once so the hit test leaves no drag open.
                state.endFxDrag()
                if (!onFx && (state.tool == Tool.SELECT || state.tool == Tool.POSE))
                    state.smartSelectAt(qx, qy, tolPx(tabletS, density) / g.k)
                // A locked item is looked up only when no effect handle was hit.
                val lk = if (onFx) null else state.lockedAt(qx, qy, tolPx(tabletS, density) / g.k)
                ctxMenu.value = CanvasMenu(change.position, if (onFx) state.selFx else null, if (onFx) state.selLight else null, lk)
                // Consuming the change lets handlers on later passes see that the press was
                // already taken.
                change.consume()
            }
        }
    }
}
