package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Helpers for the PdfMerge screen: drop-slot location and offsets for the
// merge grid drag handling, the hatch drawing, card state readers and the
// range filter for the list.

private val MergeBlue = Color(0xFF6C4DF5)

// ───────────────────────── state / logic ─────────────────────────

// map a pointer (grid coords) to a drop slot + the x for the insertion line
internal fun locate(
    stepY: Float, rows: Int, stepX: Float, cols: Int, n: Int, density: Density, cellW: Float,
    ins: MutableState<Int>, gap: Float, line: MutableState<Pair<Int, Float>?>, p: Offset,
) {
    // Coercion snaps pointers outside the grid to the edge cells, so rows and cols must be at
    // least 1.
    val r = (p.y / stepY).toInt().coerceIn(0, rows - 1)
    val c = (p.x / stepX).toInt().coerceIn(0, cols - 1)
    val idx = r * cols + c
    // The gap is in dp.
    val gapHalf = with(density) { gap.dp.toPx() } / 2

    // Pointer over an empty cell after the last item appends at n, and the line sits after the
    // last item. With n = 0, row is 0 and col is -1, so x becomes -gapHalf.
    if (idx >= n) { // into the trailing empty reserved slot
        ins.value = n
        val row = (n - 1) / cols
        val col = (n - 1) % cols
        // The line goes half a gap before the next column's start. With stepX 100, gapHalf 4 and
        // col 2, x = 296.
        line.value = row to ((col + 1) * stepX - gapHalf)
        return
    }
    // slot under cursor: insert before if cursor on its left half, else after
    val onRight = (p.x - c * stepX) > cellW / 2f
    ins.value = if (onRight) idx + 1 else idx
    val col = if (onRight) c + 1 else c
    line.value = r to (col * stepX - gapHalf)
}

internal fun gridCellOffset(base: Offset) = IntOffset(base.x.roundToInt(), base.y.roundToInt())
internal fun gridLineOffset(l: Pair<Int, Float>, stepY: Float) = IntOffset(l.second.roundToInt() - 2, (l.first * stepY).roundToInt())
internal fun gridDragOffset(pointer: Offset, grab: Offset) =
    IntOffset((pointer.x - grab.x).roundToInt(), (pointer.y - grab.y).roundToInt())

internal fun DrawScope.hatchLines() {
    val step = 9.dp.toPx()
    val stroke = 1.2.dp.toPx()
    val c = MergeBlue.copy(alpha = 0.18f)
    // Each line rises one height across, so starting at -height also covers the bottom-left
    // corner.
    var x = -size.height
    while (x < size.width) {
        drawLine(c, Offset(x, size.height), Offset(x + size.height, 0f), stroke)
        x += step
    }
}

// ─────────── Card state readers ───────────
private fun cardHover(hover: State<Boolean>) = hover.value
private fun cardImage(img: MutableState<ImageBitmap?>) = img.value

// ─────────── Grid drag state readers ───────────
/** The index of the card being dragged, or -1. */
internal fun dragIndex(s: MutableState<Int>): Int = s.value
/** The slot the dragged card would be dropped before, or -1. */
internal fun insertIndex(s: MutableState<Int>): Int = s.value
/** The insertion line: its row and its x in px, or null when none is shown. */
internal fun linePair(s: MutableState<Pair<Int, Float>?>): Pair<Int, Float>? = s.value
/**
 * Keeps only digits, '-', ',' and spaces, so "1-3; 5a" becomes "1-3 5".
 */
internal fun MergeItem.filterRange(v: String) { range = v.filter { it.isDigit() || it == '-' || it == ',' || it == ' ' } }
