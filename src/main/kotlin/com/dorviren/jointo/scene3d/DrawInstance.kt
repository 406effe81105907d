package com.dorviren.jointo.scene3d

/** Instance à dessiner pour une frame. */
class DrawInstance(
    val asset: GltfAsset, val globals: Array<Mat4>, val feltScale: Float = 1f,
    val blobRadius: Float = 0f, val blobAt: Vec3 = Vec3(),
    val root: Mat4 = Mat4(),
    val castShadow: Boolean = true, val outline: Boolean = true, val outlineScale: Float = 1f,
    val highlight: Float = 0f, val tint: Vec3 = Vec3(1f, 1f, 1f), val pickable: Boolean = true,
    val key: String = "",
)
