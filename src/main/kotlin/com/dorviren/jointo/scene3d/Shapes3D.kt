package com.dorviren.jointo.scene3d

/**
 * Kumaş-dünyasının 3D şekillerini üreten küçük yardımcılar.
 */
object Shapes3D {
    /** Keçe silindir-disk. */
    fun feltDisc(radius: Float, thick: Float, color: FloatArray, seg: Int = 72): GltfAsset =
        Scene3DDemo.feltDisc(radius, thick, color, seg)
}
