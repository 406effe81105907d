package com.dorviren.jointo.scene3d

/** The toon look. */
data class Look3D(
    /** Diffuse posterization bands. */
    val bands: Int = 3,
    /** Ink outline width at 720px of canvas height. */
    val outline: Float = 2.2f,
    /** Felt effect strength. */
    val felt: Float = 1.0f,
    /** Paper grain strength. */
    val paper: Float = 0.3f,
    /** Outline every inside edge too. */
    val inner: Boolean = true,
    /** Stitch effect. */
    val stitch: Boolean = false,
    /** Cast ground shadows. */
    val shadows: Boolean = true,
) {
    /** Outline width in pixels at the given canvas height. */
    fun outlinePx(h: Int) = outline * (h / 720f).coerceIn(0.5f, 3f)
    /**
     * Shared defaults; the fields are vals, so derive variants with copy().
     */
    companion object { val DEFAULT = Look3D() }
}
