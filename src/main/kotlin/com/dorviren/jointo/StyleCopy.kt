/*
 * Copies visual style from one element onto another. Pairs of the same kind get their matching
 * style fields copied. Mixed pairs fall back to moving a single colour found by colorOf. Images
 * exchange only tint, and only with other images.
 */
package com.dorviren.jointo

object StyleCopy {
    /**
     * Eraser strokes and images return null, so they never act as a colour source in the fallback
     * below.
     */
    fun colorOf(e: Element): Int? = when (e) {
        is TextEl -> e.color; is Stroke -> if (e.eraser) null else e.color
        is Part -> e.fill; is Fill -> e.color; is ImageEl -> null
    }

    /**
     * Returns whether anything was copied. An eraser stroke never receives style, whatever the
     * source.
     */
    fun apply(src: Element, dst: Element): Boolean {
        if (dst is Stroke && dst.eraser) return false
        return when {
            src is TextEl && dst is TextEl -> { Bubbles.copyStyle(src, dst); true }
            src is Stroke && dst is Stroke -> {
                if (src.eraser) return false
                dst.color = src.color; dst.width = src.width; dst.alpha = src.alpha
                dst.brush = src.brush; true
            }
            src is Part && dst is Part -> {
                dst.fill = src.fill; dst.stroke = src.stroke; dst.strokeW = src.strokeW
                dst.shadow = src.shadow; true
            }
            src is ImageEl && dst is ImageEl -> { dst.tint = src.tint; true }
            // An image paired with any other kind copies nothing.
            src is ImageEl || dst is ImageEl -> false
            else -> {
                val c = colorOf(src) ?: return false
                when (dst) {
                    is TextEl -> dst.color = c
                    is Stroke -> dst.color = c
                    is Part -> dst.fill = c
                    is Fill -> dst.color = c
                    is ImageEl -> return false
                }
                true
            }
        }
    }
}
