package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

import com.dorviren.jointo.gfx.Bitmap

// Preview for the crop canvas; null if rendering fails.
fun renderCropPreview(s: Bitmap, geo: PhotoEdit): ImageBitmap? =
    runCatching { PhotoEdits.render(s, geo, 560).asImageBitmap() }.getOrNull()
