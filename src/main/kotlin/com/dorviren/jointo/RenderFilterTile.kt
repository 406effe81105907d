package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

// Small preview of the element with the tile's edit applied; null if there is
// no preview or rendering fails.
fun renderFilterTile(el: ImageEl, edit: PhotoEdit): ImageBitmap? =
    runCatching { PhotoEdits.preview(el, edit)?.asImageBitmap() }.getOrNull()
