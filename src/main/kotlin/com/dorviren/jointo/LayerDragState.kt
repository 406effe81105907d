/*
 * Holds Compose state for dragging a layer, from which targetPos computes the drop slot; from = -1
 * means no drag is active.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Katman sıralama sürükleme durumu. */
class LayerDragState {
    var from by mutableIntStateOf(-1)
    var dy by mutableFloatStateOf(0f)
    var step by mutableFloatStateOf(1f)
    /**
     * from is mirrored through n-1-from; n=5, from=1, dy=90, step=40 gives 3+round(2.25)=5,
     * clamped to 4.
     */
    fun targetPos(n: Int): Int =
        if (from < 0) -1 else (n - 1 - from + Math.round(dy / step.coerceAtLeast(1f))).coerceIn(0, n - 1)
}
