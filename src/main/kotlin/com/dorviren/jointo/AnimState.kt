package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/**
 * Bir öğenin bu kareye özel efekt durumu.
 */
class AnimState {
    val m: Matrix = Matrix()               // efektlerin birleşik matrisi
    /**
     * Stays true until post() adds a step; reset() sets it back.
     */
    var identity = true                    // matrise henüz adım eklenmedi
    var alpha = 1f
    var hidden = false
    var reveal = 1f
    var textKind: AnimPreset? = null
    var textU = 1f

    fun reset(): AnimState {
        m.reset(); identity = true; alpha = 1f
        hidden = false; reveal = 1f; textKind = null; textU = 1f
        return this
    }

    /**
     * Steps are post-concatenated, so later calls apply after earlier ones.
     */
    internal fun post(step: Matrix) { m.postConcat(step); identity = false }
}
