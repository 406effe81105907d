/*
 * Places a popup next to a box b, given as x, y, width and height and scaled by k inside the
 * anchor. The popup is centred on the box within the anchor and the window, and sits above the box
 * unless that would pass topLimit, otherwise below it.
 */
package com.dorviren.jointo

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Seçim paneli konumu: kutunun üstüne yerleşir, orada yer yoksa kutunun altına
 *  iner; sonuç pencere sınırları içinde tutulur. */
private class FloatPos(
    val b: FloatArray,
    val k: Float,
    val above: Float,
    val gap: Float,
    val topLimit: Float,    // panelin üstte çıkabileceği en küçük y
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        // The box centre in window x. For example, anchor left 100, b[0] 20, b[2] 40 and k 2 give
        // 100 + 40 * 2 = 180.
        val cx = anchorBounds.left + (b[0] + b[2] / 2f) * k
        var x = cx - popupContentSize.width / 2f
        val lo = maxOf(gap, anchorBounds.left.toFloat())
        val hi = minOf(windowSize.width - popupContentSize.width - gap, anchorBounds.right - popupContentSize.width.toFloat())
        // When hi < lo, the popup cannot fit the anchor range, so only the window edges bound it;
        // coerceAtLeast keeps that range valid for coerceIn.
        x = if (hi >= lo) x.coerceIn(lo, hi) else x.coerceIn(gap, (windowSize.width - popupContentSize.width - gap).coerceAtLeast(gap))
        val topY = anchorBounds.top + b[1] * k - above - gap
        val y = if (topY - popupContentSize.height >= topLimit) topY - popupContentSize.height
        else anchorBounds.top + (b[1] + b[3]) * k + gap + 8f
        return IntOffset(
            x.toInt(), y.coerceIn(0f, (windowSize.height - popupContentSize.height - gap).coerceAtLeast(0f)).toInt(),
        )
    }
}
