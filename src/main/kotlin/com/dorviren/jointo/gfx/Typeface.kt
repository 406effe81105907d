package com.dorviren.jointo.gfx

/**
 * Font wrapper pairing an optional Skia typeface with the family name used for
 * paragraph font lookup.
 */
class Typeface internal constructor(internal val sk: org.jetbrains.skia.Typeface?, internal val family: String) {
    companion object {
        /**
         * These are getters, so every access calls Fonts.jakarta again, with weights 700 and 800.
         */
        val DEFAULT: Typeface get() = Fonts.jakarta(700)
        val DEFAULT_BOLD: Typeface get() = Fonts.jakarta(800)
    }
}
