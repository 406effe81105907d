/*
 * Wraps Skia's linear gradient shader. The gradient runs between two points, with colors and
 * optional stop positions. The private style helper converts this package's tile mode into a Skia
 * FilterTileMode before the base Shader receives the Skia shader.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.GradientStyle

class LinearGradient(
    x0: Float, y0: Float, x1: Float, y1: Float,
    colors: IntArray, positions: FloatArray?, tile: Shader.TileMode
) : Shader(
    org.jetbrains.skia.Shader.makeLinearGradient(x0, y0, x1, y1, colors, positions, style(tile))
) {
    /**
     * Two-color form: null positions makes Skia space the two colors evenly along the gradient
     * line.
     */
    constructor(x0: Float, y0: Float, x1: Float, y1: Float, c0: Int, c1: Int, tile: Shader.TileMode) :
        this(x0, y0, x1, y1, intArrayOf(c0, c1), null, tile)

    private companion object {
        fun style(t: Shader.TileMode): GradientStyle {
            val mode = when (t) {
                Shader.TileMode.CLAMP -> FilterTileMode.CLAMP
                Shader.TileMode.REPEAT -> FilterTileMode.REPEAT
                Shader.TileMode.MIRROR -> FilterTileMode.MIRROR
            }
            return GradientStyle(mode, true, null)
        }
    }
}
