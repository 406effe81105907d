package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

// Frames are cached in PreviewCache under `key`; `build` runs only when the key is missing.
internal suspend fun loadFrames(key: String, build: () -> List<ImageBitmap>): List<ImageBitmap> =
    PreviewCache.getOrPut(key) { build() }
