package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

// Downloads the share thumbnail and decodes it; undecodable data gives null.
internal suspend fun loadShareThumbnail(s: ApiShare): ImageBitmap? {
    // A null from bytes() returns null directly, so no decode is attempted.
    val bytes = CollabApi.default.bytes(s.thumbnailUrl) ?: return null
    // makeFromEncoded throws on unreadable data.
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
}
