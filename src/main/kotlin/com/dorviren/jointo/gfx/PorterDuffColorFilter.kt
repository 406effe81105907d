/*
 * Builds one Skia blend color filter at construction from a packed color and mode.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.ColorFilter

class PorterDuffColorFilter(color: Int, mode: PorterDuff.Mode) {
    internal val sk = ColorFilter.makeBlend(color, mode.blend)
}
