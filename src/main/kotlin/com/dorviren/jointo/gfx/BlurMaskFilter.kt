package com.dorviren.jointo.gfx

import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/** Gaussian-mask blur; [radius] is converted to a sigma with [radiusToSigma]. */
class BlurMaskFilter(radius: Float, style: Blur) {
    /**
     * NORMAL is the only style defined, which matches the fixed FilterBlurMode.NORMAL.
     */
    enum class Blur { NORMAL }
    internal val sk: MaskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, radiusToSigma(radius))
}
