package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Renders a look's thumbnail for a region and caches it under key; null when
// rendering fails.
internal suspend fun loadLookThumb(
    look: CharacterLook,
    region: Characters.Region,
    px: Int,
    key: String,
): ImageBitmap? = runCatching {
    // Only successful renders are cached; a failure returns null and leaves the cache unchanged.
    Characters.thumbnail(look, region, px).asImageBitmap()
}.getOrNull()?.also { LookThumbCache.put(key, it) }
