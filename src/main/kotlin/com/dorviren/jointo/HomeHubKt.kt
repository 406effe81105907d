package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.coroutineScope

// Belge küçük resmini çizer; çizim hata verirse null döner.
internal suspend fun docThumbRender(render: () -> ImageBitmap): ImageBitmap? =
    coroutineScope { runCatching { render() }.getOrNull() }

// Belge listesini dizinden okur.
internal suspend fun rememberDocsList(): List<DocProject> = coroutineScope { DocsIndex.list() }
