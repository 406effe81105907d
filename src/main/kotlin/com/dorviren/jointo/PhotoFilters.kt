/*
 * Defines a fixed set of filter presets, each pairing PhotoEdit adjustment values with an optional
 * shared 4x5 color matrix and a texture at a given strength. The matrices are private arrays
 * reused by reference, so bw and noir hold the same GRAY instance. Callers either walk all or
 * resolve a stored id through byId.
 */
package com.dorviren.jointo

/** Filter library: color adjustments + 4x5 color matrix + texture combos. */
object PhotoFilters {
  /**
   * Each row of five gives one output channel (R, G, B, A) as weights on input R, G, B, A plus a
   * constant in the fifth column; the last row here and in every matrix below passes alpha through
   * unchanged.
   */
  private val SEPIA = floatArrayOf(
    0.393f, 0.769f, 0.189f, 0f, 0f,
    0.349f, 0.686f, 0.168f, 0f, 0f,
    0.272f, 0.534f, 0.131f, 0f, 0f,
    0f, 0f, 0f, 1f, 0f)
  /**
   * All three color rows are equal, so R, G and B come out identical. The weights sum to 1.0, so
   * white (1,1,1) stays 1.
   */
  private val GRAY = floatArrayOf(
    0.2126f, 0.7152f, 0.0722f, 0f, 0f,
    0.2126f, 0.7152f, 0.0722f, 0f, 0f,
    0.2126f, 0.7152f, 0.0722f, 0f, 0f,
    0f, 0f, 0f, 1f, 0f)
  /**
   * Each color channel is scaled by 0.85, and the fifth column adds a separate constant per
   * channel.
   */
  private val FADE = floatArrayOf(
    0.85f, 0f, 0f, 0f, 0.09f,
    0f, 0.85f, 0f, 0f, 0.08f,
    0f, 0f, 0.85f, 0f, 0.10f,
    0f, 0f, 0f, 1f, 0f)
  /**
   * The green row sums to 1.06 and the blue row to 0.98, so green is lifted relative to blue.
   */
  private val FOREST = floatArrayOf(
    0.90f, 0.05f, 0f, 0f, 0f,
    0.02f, 1.02f, 0.02f, 0f, 0.02f,
    0f, 0.10f, 0.88f, 0f, 0.03f,
    0f, 0f, 0f, 1f, 0f)

  /**
   * Ids must stay unique: byId returns only the first match. Shared matrix arrays must not be
   * mutated, or every preset using them changes.
   */
  val all: List<PhotoFilter> = listOf(
    // Texture looks
    PhotoFilter("felt", "Keçe dokusu",
      adjust = PhotoEdit(contrast = -0.08f, saturation = -0.1f, temperature = 0.15f),
      texture = PhotoTexture.FELT, textureAmount = 0.55f),
    PhotoFilter("paper", "Kâğıt dokusu",
      adjust = PhotoEdit(brightness = 0.06f, contrast = -0.1f, saturation = -0.15f),
      texture = PhotoTexture.PAPER, textureAmount = 0.5f),
    // Classics
    PhotoFilter("vintage", "Eski fotoğraf",
      adjust = PhotoEdit(contrast = -0.10f, vignette = 0.45f),
      matrix = SEPIA, texture = PhotoTexture.GRAIN, textureAmount = 0.35f),
    PhotoFilter("bw", "Siyah-beyaz",
      adjust = PhotoEdit(contrast = 0.08f),
      matrix = GRAY),
    PhotoFilter("noir", "Kara film",
      adjust = PhotoEdit(contrast = 0.45f, exposure = -0.20f, vignette = 0.5f),
      matrix = GRAY, texture = PhotoTexture.GRAIN, textureAmount = 0.2f),
    // Classic editor looks
    PhotoFilter("pastel", "Pastel",
      adjust = PhotoEdit(brightness = 0.12f, contrast = -0.22f, saturation = -0.35f, blur = 0.10f)),
    PhotoFilter("vivid", "Canlı",
      adjust = PhotoEdit(contrast = 0.15f, saturation = 0.5f, sharpness = 0.25f)),
    PhotoFilter("warm", "Sıcak",
      adjust = PhotoEdit(saturation = 0.08f, temperature = 0.6f)),
    PhotoFilter("cool", "Soğuk",
      adjust = PhotoEdit(brightness = 0.03f, temperature = -0.6f)),
    PhotoFilter("sunset", "Gün batımı",
      adjust = PhotoEdit(contrast = 0.10f, temperature = 0.55f, tint = 0.30f, vignette = 0.25f)),
    PhotoFilter("fade", "Solgun",
      adjust = PhotoEdit(contrast = -0.15f, saturation = -0.2f),
      matrix = FADE),
    // More creative looks
    PhotoFilter("crayon", "Pastel boya",
      adjust = PhotoEdit(saturation = 0.25f, sharpness = 0.08f, contrast = -0.05f),
      texture = PhotoTexture.PAPER, textureAmount = 0.65f),
    PhotoFilter("comic", "Çizgi roman",
      adjust = PhotoEdit(contrast = 0.5f, saturation = 0.45f, sharpness = 0.6f)),
    PhotoFilter("dream", "Rüya",
      adjust = PhotoEdit(brightness = 0.12f, saturation = -0.10f, blur = 0.2f, sharpness = 0.18f, vignette = 0.2f),
      texture = PhotoTexture.NONE),
    PhotoFilter("forest", "Orman",
      adjust = PhotoEdit(contrast = 0.08f, saturation = 0.10f),
      matrix = FOREST))

  /**
   * A null or unknown id gives null.
   */
  fun byId(id: String?): PhotoFilter? = all.firstOrNull { it.id == id }
}
