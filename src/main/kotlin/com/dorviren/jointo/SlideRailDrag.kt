/*
 * Turns a vertical drag on thumbnail i into a reorder: drag and dragY hold the dragged index and
 * its running offset while the drag draws, and on release the offset is rounded to whole slots and
 * passed to SlideOps.move.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

suspend fun PointerInputScope.slideRailDrag(
    i: Int,
    drag: MutableState<Int?>,
    dragY: MutableFloatState,
    st: DocEditorState
) {
    detectDragGestures(
        onDragStart = { drag.value = i; dragY.floatValue = 0f },
        onDragEnd = {
            // One slot is the thumbnail height plus the 8.dp gap between thumbnails.
            val h = size.height.toFloat() + 8.dp.toPx()
            val to = (i + (dragY.floatValue / h).roundToInt())
                .coerceIn(0, st.doc.pages.size - 1)
            drag.value = null
            dragY.floatValue = 0f
            SlideOps.move(st, i, to)
        },
        onDragCancel = { drag.value = null; dragY.floatValue = 0f },
        onDrag = { change, amt ->
            change.consume()
            dragY.floatValue = dragY.floatValue + amt.y
        }
    )
}
