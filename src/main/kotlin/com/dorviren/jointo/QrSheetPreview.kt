package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** QR kodunun önizleme görselini seçili renkle üretir. */
suspend fun qrSheetPreview(
    text: String,
    tintState: androidx.compose.runtime.MutableState<Int>
): ImageBitmap? {
    // The tint is read once; a later change needs a new call.
    return ElementArt.qrBitmap(text, tintState.value, 360)?.asImageBitmap()
}
