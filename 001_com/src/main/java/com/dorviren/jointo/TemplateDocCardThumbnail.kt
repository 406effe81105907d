package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the template without sample content, inside the caller's coroutine scope.
 */
private fun TemplateDocCardThumbnail(
    key: String,
    t: DocTemplate,
    lang: String,
): suspend CoroutineScope.() -> ImageBitmap = {
                DocThumbs.render(key, BusinessTemplates.create(t.id, lang, includeSample = false))
            }
