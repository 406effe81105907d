/*
 * Ends a page tab drag by turning the vertical offset into whole tab slots and dropping the page
 * that many slots away.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp

internal class PagesTabDragEnd(
    private val heights: SnapshotStateMap<Int, Float>,
    private val index: Int,
    private val scope: androidx.compose.ui.input.pointer.PointerInputScope,
    private val st: DocEditorState,
    private val ts: PdfToolsState,
    private val dragYState: MutableFloatState,
    private val dragState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // A slot is the measured tab height, or the input area height when none was measured, plus
        // 10dp.
        val h = (heights[index] ?: scope.size.height.toFloat()) + with(scope) { 10.dp.toPx() }
        val diff = dragYState.floatValue
        val steps = Math.round(diff / h)
        dragState.value = null
        dragYState.floatValue = 0f
        if (steps != 0) {
            // With a 110px slot, an offset of 240px gives 2 steps, so index 3 targets 6, while
            // -240px targets 1.
            val target = if (steps > 0) index + steps + 1 else index + steps
            PdfPageActions.drop(st, ts, index, target)
        }
    }
}
