package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the template inside the caller's coroutine scope, without taking a document number.
 */
internal fun TemplateDocCardThumbnail(
    key: String,
    t: DocTemplate,
    lang: String,
): suspend CoroutineScope.() -> ImageBitmap? = {
                DocThumbs.render(key, BusinessTemplates.create(t.id, lang, takeNumber = false))
            }
