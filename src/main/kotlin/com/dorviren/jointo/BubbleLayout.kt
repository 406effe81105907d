/*
 * Holds layout results set once at construction: size, font size, text block, inner rectangle,
 * text origin and overflow flag.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.TextBlock

class BubbleLayout(
    val w: Float, val h: Float, val fontSize: Float, val block: TextBlock,
    val inner: RectF, val textX: Float, val textY: Float, val overflow: Boolean
)
