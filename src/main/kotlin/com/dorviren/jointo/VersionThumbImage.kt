package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

/** Sürümün önizleme görselini üretir; hata ya da eksik görselde null döner. */
internal fun versionThumb(host: VersionHost, e: History.Entry, side: Int): ImageBitmap? =
    runCatching { host.thumb(e, side)?.asImageBitmap() }.getOrNull()
