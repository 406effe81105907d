/*
 * Holds one primitive's flat vertex arrays, indices and material number; several attributes are
 * nullable.
 */
package com.dorviren.jointo.scene3d

class GPrim(
    val pos: FloatArray, val nor: FloatArray, val uv: FloatArray?,
    val joints: FloatArray?, val weights: FloatArray?,
    val indices: IntArray, val material: Int,
    val outlineNor: FloatArray,
    val colors: FloatArray? = null,
) {
    /**
     * Positions are packed three floats per vertex, so 30 floats give 10 vertices.
     */
    val vertexCount: Int get() = pos.size / 3
}
