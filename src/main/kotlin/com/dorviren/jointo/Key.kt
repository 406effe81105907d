package com.dorviren.jointo

/**
 * Un keyframe: tiempo [t], vector de valores [v], tipo de interpolación [ease]
 * y puntos de control [bz] opcionales (null si no hay).
 */
class Key(var t: Float, var v: FloatArray, var ease: Ease = Ease.SMOOTH, var bz: FloatArray? = null) {
    /**
     * Both arrays are copied, so editing the copy never touches this key; a null bz stays null.
     */
    fun copyKey() = Key(t, v.copyOf(), ease, bz?.copyOf())
}
