package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** Son inference sonucu: kalibreli iskelet + ANLAMLI hareket etiketleri. */
class MocapResult(
    val kp: Keypoints,
    val capture: BodyCapture?,
    val seq: Long,
    /** Bu karenin goruntusu (karsilastirma onizlemesi icin). */
    val image: ImageBitmap?,
    val nanos: Long = System.nanoTime(),
)
