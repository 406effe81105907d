package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** QR kodunun önizleme görselini seçili renkle üretir. */
suspend fun qrSheetPreview(
    text: String,
    tintState: androidx.compose.runtime.MutableState<Int>
): ImageBitmap? {
    // The tint is read once; a later change needs a new call.
    val sheet = tintState.value
    return ElementArt.qrBitmap(text, sheet, 360)?.asImageBitmap()
}
