package com.dorviren.jointo

/** Bir öğe için önizleme görselini döner. */
suspend fun elementThumbImage(item: ElementItem): androidx.compose.ui.graphics.ImageBitmap? =
    ElementThumbs.get(item.id)
