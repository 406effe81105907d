/*
 * Positions a popup at a fixed vertical offset and clamps it horizontally inside the window edges.
 */
package com.dorviren.jointo

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max

/** Menüyü çapanın sol kenarına hizalar, sabit yükseklikte ve ekrandan taşırmadan yerleştirir. */
class MegaPosition(val topPx: Int, val gapPx: Int, val edgePx: Int) : PopupPositionProvider {
    /**
     * x follows the anchor's left edge within edgePx..maxX, and max keeps that range valid for
     * wide popups; e.g. window 800, content 900, edge 8 gives maxX -108, so x is 8. y ignores the
     * anchor.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val maxX = windowSize.width - popupContentSize.width - edgePx
        val x = anchorBounds.left.coerceIn(edgePx, max(edgePx, maxX))
        val y = topPx + gapPx
        return IntOffset(x, y)
    }
}
