package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A document template in the home grid: its first page as a thumbnail, its name in [lang] and its
 * description; a click runs [onOpen].
 */
@Composable
internal fun TemplateDocCard(t: DocTemplate, lang: String, onOpen: () -> Unit) {
    // Rendered off the main thread, once per template and language; empty until it is ready.
    val key = "tpl:${t.id}:$lang"
    val img = produceState<ImageBitmap?>(DocThumbs.get(key), key) {
        if (value == null) value = withContext(Dispatchers.Default) { TemplateDocCardThumbnail(key, t, lang)(this) }
    }.value
    // A custom size has no fixed measures; it is shown as A4 portrait.
    val ratio = (if (t.landscape) t.size.hMm / t.size.wMm else t.size.wMm / t.size.hMm)
        .takeIf { it.isFinite() && it > 0f } ?: (210f / 297f)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DocUi.panel)
            .border(1.dp, DocUi.line, RoundedCornerShape(10.dp)).clickable(onClick = onOpen).padding(8.dp)
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(6.dp)).background(DocUi.bg),
            contentAlignment = Alignment.Center,
        ) {
            if (img != null) Image(img, t.labelIn(lang), Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
        Text(t.labelIn(lang), Modifier.padding(top = 6.dp), color = DocUi.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(t.desc, color = DocUi.muted, fontSize = 10.sp, maxLines = 2)
    }
}
