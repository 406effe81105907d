/*
 * Bundles a named material's base color, integer image reference and rendering flags.
 */
package com.dorviren.jointo.scene3d

class GMaterial(val name: String, val baseColor: FloatArray, val image: Int, val doubleSided: Boolean, val unlit: Boolean, val blend: Boolean, val nearest: Boolean = false)
