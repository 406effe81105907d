package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// This file shows one part of the top-level declarations of PdfMerge.kt. This part builds the
// draggable grid of merge cards, its drop-position line and the ghost card shown while dragging.
// Members declared in other parts that this code uses:
//   private fun MergeCard(item: MergeItem, selected: Boolean, placeholder: Boolean, ghost: Boolean (has a default))
//   private fun dragIndex(state: MutableState<Int>): Int
//   private fun insertIndex(state: MutableState<Int>): Int
//   private fun linePair(state: MutableState<Pair<Int, Float>?>): Pair<Int, Float>?
//   private fun cellOffset(base: Offset, density: Density): IntOffset
//   private fun lineOffset(line: Pair<Int, Float>, stepY: Float, density: Density): IntOffset
//   private fun ghostOffset(pointer: MutableState<Offset>, grab: MutableState<Offset>, density: Density): IntOffset
private val MergeBlue = Color(0xFF6C4DF5)
@Composable
internal fun BoxWithConstraintsScope.mergeGridContent(m: PdfMerge, density: Density) {
    val cardW = Dp(m.thumb); val cardH = Dp(m.thumb * 1.05f + 50f); val gap = Dp(28f)
    // Adding one gap covers the last column, which needs no trailing gap: 600 dp wide with 120 dp
    // cards and 28 dp gaps gives 628 / 148, so 4 columns.
    val cols = (((maxWidth + gap) / (cardW + gap)).toInt()).coerceAtLeast(1)
    // Ceiling division: 9 items in 4 columns give 3 rows.
    val n = m.items.size; val rows = (n + cols - 1) / cols
    val stepX = with(density) { (cardW + gap).toPx() }
    val stepY = with(density) { (cardH + gap).toPx() }
    val cwPx = with(density) { cardW.toPx() }
    val dragIdx = remember { mutableStateOf(-1) }
    val pointer = remember { mutableStateOf(Offset.Zero) }
    val grab = remember { mutableStateOf(Offset.Zero) }
    val targetIdx = remember { mutableStateOf(-1) }
    val lineSlot = remember { mutableStateOf<Pair<Int, Float>?>(null) }
    // Restarts whenever the preview drag changes
    val previewActive = m.previewDrag
    // A preview drag is copied into the drag state first, so the loop below sees it.
    LaunchedEffect(previewActive, block = MergeGridDragSync(m, cwPx, dragIdx, grab, pointer, stepY, rows, stepX, cols, n, density, targetIdx, gap.value, lineSlot))
    LaunchedEffect(previewActive) {
        // Only a drag already under way at launch is tracked; otherwise the effect ends at once.
        val dragging = dragIndex(dragIdx)
        if (dragging < 0) return@LaunchedEffect
        while (isActive) {
            // One tick is about one frame at 60 Hz.
            delay(16)
            val srcI = dragging
            if (dragIndex(dragIdx) < 0) break // drag ended

            // --- scroll while dragging near edges ---
            val absPx = with(density) { pointer.value.y.toDp().toPx() }
            when {
                // The scroll step is always 10 px per tick: the inner value is at least 10, so
                // maxOf keeps -10 here and minOf keeps 10 below.
                absPx - m.viewTopPx < 60f && absPx > 0f ->
                    m.scrollBy(maxOf(-10f, -(m.viewTopPx - absPx).coerceAtLeast(10f)))
                m.viewBottomPx - absPx < 60f && absPx > 0f ->
                    m.scrollBy(minOf(10f, (absPx - m.viewBottomPx).coerceAtLeast(10f)))
                else -> {}
            }

            val itemH = with(density) { (cardH + gap).toPx() }
            // Pointer minus grab point is the ghost's top edge; adding scrollY puts it in grid
            // coordinates.
            val rawGridY = pointer.value.y - grab.value.y + m.scrollY
            val ghostCY = rawGridY + itemH / 2f

            val bestRow = (ghostCY / itemH).toInt().coerceIn(0, rows - 1)
            val exactIdx = bestRow * cols
            // This is 0 unless bestRow was clamped to the last row; then it is 1 or more and the
            // insert goes after that row. With 3 rows of 200 px, ghostCY 700 gives row 2 and 1.
            val itemInRow = ((ghostCY - bestRow * itemH) / itemH).toInt()
            val insRow  = if (itemInRow == 0) exactIdx else exactIdx + cols
            val newIns  = insRow.coerceIn(0, n)
            // Removing the source card shifts later indices down by one, so srcI 2 with newIns 6
            // gives 5.
            val base    = if (newIns > srcI) newIns - 1 else newIns
            // The slot to drop before, as the drag gesture stores it; -1 marks a drop that would
            // leave the card where it is.
            targetIdx.value = if (base != srcI) newIns else -1

            // Line slot: first item in each row, including src
            val slotRow = insRow / cols
            val firstIn     = slotRow * cols
            val anchor      = firstIn.coerceIn(0, n - 1)
            lineSlot.value  = Pair(anchor / cols, (anchor % cols) * stepX)
        }
        lineSlot.value = null; targetIdx.value = -1
    }
    Box(modifier = Modifier
        .width((cardW + gap) * cols)
        .height((cardH + gap) * rows))
    {
        m.items.forEachIndexed { i, item ->
            val c = i % cols; val r = i / cols
            val x = c * stepX; val y = r * stepY
            val base = Offset(x, y)
            val cellPos = remember(base) { { _: Density -> gridCellOffset(base) } }
            Box(modifier = Modifier.offset(cellPos).width(cardW).height(cardH)
                .pointerInput(i, n, cols, block = MergeGridDragGesture(i, base, dragIdx, grab, pointer, stepY, rows, stepX, cols, n, density, cwPx, m, targetIdx, lineSlot, gap.value))
            ) { MergeCard(item, m.sel.contains(item), dragIndex(dragIdx) == i) }
        }

        val l = linePair(lineSlot)
        if (dragIndex(dragIdx) >= 0 && l != null
            && insertIndex(targetIdx) >= 0
            && insertIndex(targetIdx) != dragIndex(dragIdx)
            && insertIndex(targetIdx) != dragIndex(dragIdx) + 1
        ) {
            val linePos = remember(l, stepY) { { _: Density -> gridLineOffset(l, stepY) } }
            Box(modifier = Modifier.offset(linePos).width(Dp(4f)).height(cardH).clip(RoundedCornerShape(Dp(2f))).background(MergeBlue))
        }

        // Guards the lookup below if the list shrank while a drag index is still set.
        if (dragIndex(dragIdx) in m.items.indices) {
            // The lambda gets the state objects, not their values, so it needs no keys to follow
            // the pointer.
            val ghostPos = remember { { _: Density -> gridDragOffset(pointer.value, grab.value) } }
            Box(modifier = Modifier.offset(ghostPos).width(cardW).height(cardH).alpha(0.6f)) {
                MergeCard(item = m.items[dragIndex(dragIdx)], selected = false, placeholder = false, ghost = true)
            }
        }
    }
}
