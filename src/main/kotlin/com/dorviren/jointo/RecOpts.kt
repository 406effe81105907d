package com.dorviren.jointo

/** Ekran çekimi seçenekleri. */
class RecOpts(
    val target: RecTarget?,
    val fps: Int = 30,
    val maxSide: Int = 1920,
    val cursor: Boolean = true,
    val mic: Boolean = true,
    val micName: String? = null,
    val cam: RecCam = RecCam.NONE,
    val camDevice: CamDevice? = null,
    val shape: RecShape = RecShape.CIRCLE,
    val place: OverlayPlace = OverlayPlace.BOTTOM_RIGHT,
    val scale: Float = 0.30f,
    val excludeSelf: Boolean = true // Jointo'nun kendi penceresini kayıttan çıkar
)
