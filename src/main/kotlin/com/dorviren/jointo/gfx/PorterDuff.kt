/*
 * Defines the supported Porter-Duff modes, each carrying the Skia blend mode that filters read
 * through blend.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.BlendMode

object PorterDuff {
    enum class Mode(internal val blend: BlendMode) {
        CLEAR(BlendMode.CLEAR),
        SRC_IN(BlendMode.SRC_IN),
        MULTIPLY(BlendMode.MULTIPLY),
        SCREEN(BlendMode.SCREEN),
        OVERLAY(BlendMode.OVERLAY),
        /**
         * ADD maps to Skia's PLUS.
         */
        ADD(BlendMode.PLUS),
        SRC_OVER(BlendMode.SRC_OVER),
    }
}
