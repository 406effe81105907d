/*
 * Renders the session deck's image for a slide state on the default dispatcher and converts it to
 * a Compose bitmap, returning null if either step throws.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bir sonraki slaydın küçük görseli; oluşturulamazsa null. */
internal suspend fun nextThumbImage(session: PresentSession, state: SlideState): ImageBitmap? =
    withContext(Dispatchers.Default) {
        runCatching { SlideRender.image(session.deck, state, 480).toComposeImageBitmap() }.getOrNull()
    }
