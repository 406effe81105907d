/*
 * Tracks a drag of the placement preview and, on release, picks the corner of the area that the
 * preview's centre falls in. Drag deltas add up in the shared dragState, which is set back to zero
 * after onPlace runs, so the next drag starts from the base position.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

// выбираем угол по квадранту, в котором отпустили перетаскиваемый preview
class PlacementPreviewDragHandler(
    private val x0: Dp,
    private val d: Dp,
    private val w: Dp,
    private val y0: Dp,
    private val h: Dp,
    private val onPlace: (OverlayPlace) -> Unit,
    private val dragState: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change marks the drag as handled, so other gesture handlers are not meant
        // to act on it.
        detectDragGestures(
            onDrag = { change, dragAmount ->
                change.consume()
                dragState.value += dragAmount
            },
            onDragEnd = {
                val cx = (x0.toPx() + dragState.value.x + d.toPx()/2) / w.toPx()
                val cy = (y0.toPx() + dragState.value.y + d.toPx()/2) / h.toPx()

                val quadrant = if (cx < 0.5f) {
                    // A value of exactly 0.5 counts as right or bottom, because only values below
                    // 0.5 choose left or top.
                    if (cy < 0.5f) OverlayPlace.TOP_LEFT else OverlayPlace.BOTTOM_LEFT
                } else {
                    // For example, x0=100, d=40, a drag of +300 and w=800 give
                    // (100+300+20)/800≈0.53, so a right corner is chosen.
                    if (cy < 0.5f) OverlayPlace.TOP_RIGHT else OverlayPlace.BOTTOM_RIGHT
                }
                onPlace(quadrant)

                dragState.value = Offset.Zero
            }
        )
    }
}
