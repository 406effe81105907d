/*
 * Copies a drag that PdfMerge reports through previewDrag into the grid's shared drag state, then
 * runs locate like a live drag would.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

// PdfMerge'deki önizleme sürüklemesini ızgaranın sürükleme durumuna aktar.
class MergeGridDragSync(
    private val m: PdfMerge,
    private val cwPx: Float,
    private val dragIdx: MutableState<Int>,
    private val grab: MutableState<Offset>,
    private val pointer: MutableState<Offset>,
    private val stepY: Float,
    private val rows: Int,
    private val stepX: Float,
    private val cols: Int,
    private val n: Int,
    private val density: androidx.compose.ui.unit.Density,
    private val ins: MutableState<Int>,
    private val gap: Float,
    private val line: MutableState<Pair<Int, Float>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(s: CoroutineScope) {
        // When previewDrag is null, nothing is changed.
        m.previewDrag?.let { (i, p) ->
                dragIdx.value = i; grab.value = Offset(cwPx / 2, 20f); pointer.value = p
                locate(stepY, rows, stepX, cols, n, density, cwPx, ins, gap, line, p)
            }
    }
}
