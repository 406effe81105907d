/*
 * Keeps a TemplateFilter as state, derives the matching templates from it and lays them out as a
 * grid. The grid's first item spans every column and holds the heading and two chip rows. Each
 * chip replaces the filter with a copy that changes one field, which recomputes the list. Each
 * card then renders its own preview in the background and opens its template on click.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The home's "Tüm şablonlar": the [TemplateCatalog] filtered by purpose and size, one card per
 * template with a preview of its last frame; a card opens a new project built from it
 * ([HomeActions.openCatalog]).
 */
@Composable
fun TemplatesPage(acts: HomeActions) {
    var filter by remember { mutableStateOf(TemplateFilter()) }
    // The list is recomputed only when the filter value changes, not on every recomposition.
    val list = remember(filter) { TemplateCatalog.filter(filter) }
    GridPage(180.dp) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PageHead(tr("Tüm şablonlar"))
                StudioChipRow(scrollable = true) {
                    // Each "Tümü" chip clears one field only, so choosing it for purpose leaves
                    // the size filter as it was.
                    DeskChip(tr("Tümü"), filter.purpose == null) { filter = filter.copy(purpose = null) }
                    TemplateCatalog.purposes.forEach { p ->
                        DeskChip(p.label, filter.purpose == p.id) { filter = filter.copy(purpose = p.id) }
                    }
                }
                StudioChipRow {
                    DeskChip(tr("Tümü"), filter.aspect == null) { filter = filter.copy(aspect = null) }
                    // Size chips come from the aspects the catalogue actually uses, each listed
                    // once, in the order first met.
                    TemplateCatalog.all.map { it.aspect }.distinct().forEach { a ->
                        DeskChip(a.label, filter.aspect == a) { filter = filter.copy(aspect = a) }
                    }
                }
            }
        }
        // Keying by id keeps each card's produced preview with its template when filtering changes
        // the list.
        items(list, key = { it.id }) { t ->
            // The preview is built off the UI thread, once per card.
            val thumb by produceState<ImageBitmap?>(null, t.id) {
                value = withContext(Dispatchers.Default) {
                    // A build or render that throws leaves the preview null, so the card keeps its
                    // empty placeholder instead of failing.
                    runCatching {
                        val p = TemplateCatalog.build(t, preview = true)
                        // The last frame is drawn 180 px wide, with its height scaled by the
                        // project's proportions: a 1920 by 1080 project gives about 101 px.
                        Renderer.bitmap(p, p.frames.size - 1, 180, 180 * p.height / p.width).asImageBitmap()
                    }.getOrNull()
                }
            }
            Column(
                Modifier.clip(RoundedCornerShape(14.dp)).background(HomeColors.card)
                    .clickable { acts.openCatalog(t) }.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The box takes its shape from the template's aspect, so the card has its final
                // size before the preview arrives.
                Box(Modifier.fillMaxWidth().aspectRatio(t.aspect.w.toFloat() / t.aspect.h).clip(RoundedCornerShape(10.dp))
                    .background(HomeColors.navSel)) {
                    thumb?.let { Image(it, t.label, Modifier.fillMaxWidth()) }
                }
                Text(t.label, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
                Text("${t.aspect.label} · ${t.desc}", color = HomeColors.muted, fontSize = 11.sp, maxLines = 2)
            }
        }
    }
}
