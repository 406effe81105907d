package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Makes this element a source of [StudioDrag]: dragging it carries [payload] (e.g. "sfx:<id>"),
 * shown by the drag ghost as [title], to the registered drop target under the cursor, which
 * receives it on release. A drag released over no target, or cancelled, adds nothing.
 */
@Composable
fun Modifier.dragSource(payload: String, title: String): Modifier {
    // The pointerInput block is keyed on the payload, so it reads the latest coordinates through
    // this holder.
    val holder = remember { arrayOfNulls<LayoutCoordinates>(1) }
    return onGloballyPositioned { c -> holder[0] = c }
        .pointerInput(payload, title) {
            detectDragGestures(
                onDragStart = { off ->
                    // The start position is local to this element; StudioDrag works in window
                    // coordinates.
                    val c = holder[0] ?: return@detectDragGestures
                    if (!c.isAttached) return@detectDragGestures
                    StudioDrag.start(payload, title, c.localToWindow(off))
                },
                onDrag = { change, delta ->
                    // A drag that could not start (detached element) is left alone.
                    if (StudioDrag.payload == null) return@detectDragGestures
                    change.consume()
                    StudioDrag.move(StudioDrag.pos + delta)
                },
                onDragEnd = { StudioDrag.drop() },
                onDragCancel = { StudioDrag.cancel() },
            )
        }
}
