/*
 * Runs the press-and-drag reordering gesture for the card at index i in the merge grid. On start
 * it records the card index and grab point and sets pointer to base plus that point. Each drag
 * delta is added to pointer, and locate is then called with the grid geometry. On end, the
 * insertion slot in ins is turned into a target index for m.move. End and cancel both reset
 * dragIdx and ins to -1 and line to null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Sonuç-gridi: kart üzerinde basılı tut-sürükle ile yerleri değiştir.
// Ekran-uzayı imleç = karttaki konum + yakalama dokunuşu + drag() deltaları.
class MergeGridDragGesture(
    private val i: Int,
    private val base: Offset,
    private val dragIdx: MutableState<Int>,
    private val grab: MutableState<Offset>,
    private val pointer: MutableState<Offset>,
    private val stepY: Float,
    private val rows: Int,
    private val stepX: Float,
    private val cols: Int,
    private val n: Int,
    private val density: androidx.compose.ui.unit.Density,
    private val cwPx: Float,
    private val m: PdfMerge,
    private val ins: MutableState<Int>,
    private val line: MutableState<Pair<Int, Float>?>,
    private val gap: Float,
) : PointerInputEventHandler {
    /**
     * The drag change is consumed in onDrag, so other pointer handlers do not also act on it.
     */
    override suspend fun PointerInputScope.invoke() = detectDragGestures(
        onDragStart = { off ->
            dragIdx.value = i; grab.value = off
            pointer.value = base + off
            locate(stepY, rows, stepX, cols, n, this@MergeGridDragGesture.density, cwPx, ins, gap, line, pointer.value)
        },
        onDragEnd = {
            val from = dragIdx.value
            if (from >= 0 && ins.value >= 0) {
                // Taking the card out shifts every later slot down by one, so a slot after from
                // loses one. For example, from=1 and ins=4 gives to=3, while from=4 and ins=1
                // gives to=1.
                val to = if (from < ins.value) ins.value - 1 else ins.value
                // When ins is from or from+1, to equals from, and no move is made.
                if (to != from) m.move(from, to)
            }
            dragIdx.value = -1; ins.value = -1; line.value = null
        },
        onDragCancel = { dragIdx.value = -1; ins.value = -1; line.value = null },
        onDrag = { ch, d ->
            ch.consume()
            pointer.value += d
            locate(stepY, rows, stepX, cols, n, this@MergeGridDragGesture.density, cwPx, ins, gap, line, pointer.value)
        }
    )
}
