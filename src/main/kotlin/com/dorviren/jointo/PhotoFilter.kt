package com.dorviren.jointo

/** A ready filter preset: adjustments, optional color matrix and texture. */
class PhotoFilter(
  val id: String,
  private val tl: String,
  val adjust: PhotoEdit = PhotoEdit(),
  val matrix: FloatArray? = null,
  val texture: PhotoTexture = PhotoTexture.NONE,
  val textureAmount: Float = 0f) {
  /**
   * Translated through tr on every read, never stored.
   */
  val label: String get() = tr(tl)
}
