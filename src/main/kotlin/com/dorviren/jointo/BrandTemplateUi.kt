/*
 * Shows brand templates as a section of cards, each with a thumbnail, its name, a count of
 * brand-locked items and actions to start a project, edit or delete. The list loads on the IO
 * dispatcher through produceState, keyed on a local revision counter, so bumping the counter after
 * a delete reloads it. Each card renders its thumbnail separately on the Default dispatcher.
 * Opening projects and showing toasts go through HomeActions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marka şablonlarını kartlar hâlinde listeler. */
@Composable
fun BrandTemplatesSection(acts: HomeActions) {
    // Revision counter whose only job is to key the list load; each increment restarts the
    // produceState below and re-reads the stored templates.
    var rev by remember { mutableIntStateOf(0) }
    // The initial value is an empty list, so the first composition shows the empty-state hint
    // until the IO load returns.
    val templates by produceState(initialValue = emptyList<Project>(), rev) {
        value = withContext(Dispatchers.IO) { BrandTemplates.list(ProjectStore()) }
    }
    Section(tr("Marka şablonları"), "${templates.size}") {
        if (templates.isEmpty()) {
            HText(tr("Editörde Dosya › Marka şablonu olarak kaydet ile logonu ve renklerini kilitleyip şablon yap."),
                fontSize = 12.sp, color = HomeColors.muted, maxLines = 2)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            templates.forEach { tpl ->
                val thumb by produceState<ImageBitmap?>(null, tpl.id, tpl.updatedAt) {
                    // Keyed on tpl.id and tpl.updatedAt, so a template saved again after editing
                    // gets a fresh thumbnail. runCatching turns any render failure into null,
                    // which leaves the preview box blank.
                    value = withContext(Dispatchers.Default) {
                        runCatching {
                            // Scales the longer side to 220 px and keeps the aspect ratio. For
                            // example, 1080 by 1920 gives k of about 0.1146 and a 123 by 220
                            // render.
                            val k = 220f / maxOf(tpl.width, tpl.height)
                            // Only frame index 0 is rendered for the preview.
                            Renderer.bitmap(tpl, 0, (tpl.width * k).toInt(), (tpl.height * k).toInt(), RenderOpts()).asImageBitmap()
                        }.getOrNull()
                    }
                }
                Column(
                    Modifier.width(230.dp).clip(RoundedCornerShape(14.dp))
                        .border(1.dp, HomeColors.cardLine, RoundedCornerShape(14.dp)).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(
                        Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFF4F1FF))
                    ) {
                        // Shows just the tinted background while the thumbnail is still rendering
                        // or after it failed.
                        thumb?.let {
                            Image(it, BrandTemplates.nameOf(tpl), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    HText(BrandTemplates.nameOf(tpl), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Counts brand-locked items on every frame, after flattening the layer
                    // groups. With no frames the count is 0.
                    val locked = tpl.frames.flatMap { it.layers.flatten() }.count { BrandLocks.isBrandLocked(it) }
                    // trn chooses the singular or plural string from the locked count.
                    HText("${trn(locked, "1 kilitli öğe", "%d kilitli öğe")}",
                        fontSize = 11.sp, color = HomeColors.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        DeskSmallButton(tr("Yeni proje"), Icons.Default.Add, Modifier.weight(1f)) {
                            // create returns null when it cannot make the project. Then a toast is
                            // shown, otherwise the new project opens.
                            BrandTemplates.create(ProjectStore(), tpl)?.let { acts.open(it) } ?: acts.toast(tr("Proje oluşturulamadı"))
                        }
                        // Opens the template itself rather than a copy, so edits change the
                        // template.
                        DeskSmallButton(tr("Düzenle"), Icons.Default.Edit) { acts.open(tpl) }
                    }
                    DeskSmallButton(tr("Şablonu sil"), Icons.Default.Close, Modifier.fillMaxWidth(),
                        Color(0xFFE5484D), Color(0xFFE5484D).copy(alpha = 0.08f)) {
                        // The delete runs synchronously in the click handler. The list is not
                        // changed in place; rev++ afterwards makes the section reload it from the
                        // store.
                        BrandTemplates.delete(ProjectStore(), tpl); rev++
                    }
                }
            }
        }
        HText(tr("Şablonlar proje gibi buluta eşitlenir; kilitler yalnızca şablonun kendisinde açılabilir."),
            modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp, color = HomeColors.muted, maxLines = 2)
    }
}
