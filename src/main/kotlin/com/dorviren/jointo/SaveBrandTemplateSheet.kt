/*
 * Provides three pieces of editor UI that share an EditorState. VersionThumb renders a version's
 * preview bitmap on a background dispatcher and shows it in a tinted rounded box.
 * SaveBrandTemplateSheet gathers a template name and a lock mode (0, 1 or 2). It snapshots the
 * current selection and all non-text element ids, then hands everything to saveBrandTemplate.
 * finishVersionNaming applies a version name, if one was given, and closes the open sheet.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- sürüm amblemi ------------------------------------------------------
@Composable
fun VersionThumb(host: VersionHost, e: History.Entry, modifier: Modifier, side: Int = 160) {
    // The thumbnail is rendered off the main thread and reloaded when host, entry time or size change.
    val img by produceState<ImageBitmap?>(null, host.id, e.ts, side) {
        // While versionThumb runs, img stays null and only the tinted box is drawn. If a key
        // changes mid-load, produceState cancels the old coroutine and starts a new one.
        value = withContext(Dispatchers.Default) { versionThumb(host, e, side) }
    }
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFFF1EEFA)), contentAlignment = Alignment.Center) {
        // ContentScale.Fit keeps the bitmap's aspect ratio inside the box, and the entry's label
        // doubles as the content description.
        img?.let { Image(it, e.label(), Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

// --- marka şablonu olarak kaydet ----------------------------------------
@Composable
fun SaveBrandTemplateSheet(state: EditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // remember without keys freezes the selection at first composition. Both the "(%d)" count and
    // the ids saved for mode 0 reflect that snapshot, not later selection changes.
    val sel = remember { state.selectionIds }
    val nameState = remember {
        // A project that is already a template is prefilled with its template name, otherwise with
        // the project's own name.
        mutableStateOf(if (BrandTemplates.isTemplate(state.project)) BrandTemplates.nameOf(state.project) else state.project.name)
    }
    // With an empty selection, mode 0 would lock nothing useful, so the sheet starts on mode 1.
    // For example, zero selected ids gives 1 and three selected ids give 0.
    val modeState = remember { mutableStateOf(if (sel.isEmpty()) 1 else 0) } // 0 seçim · 1 tümü
    val allIds = remember {
        // Every frame's layers are flattened and TextEl items are dropped, which matches the "all
        // except texts" choice. Collecting into a set merges any duplicate ids, and the result is
        // computed once per sheet.
        state.project.frames.flatMap { f -> f.layers.flatten() }.filter { it !is TextEl }.map { it.id }.toSet()
    }
    // The same onDismiss closes the sheet, backs the cancel button and is passed to
    // saveBrandTemplate.
    JSheet(tr("Marka şablonu olarak kaydet"),
        tr("Kilitli öğeler (logo, renk, konum) şablondan açılan projelerde değişmez; diğerleri düzenlenebilir."),
        onDismiss) {
        Box(
            Modifier.fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, cs.outline, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = nameState.value,
                // Şablon adı en fazla 80 karakter
                onValueChange = { nameState.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                singleLine = true,
                cursorBrush = SolidColor(JointoPurple)
            )
        }
        StudioCaption(tr("Kilitlenecek öğeler"))
        // Keys 0, 1 and 2 are the mode codes saveBrandTemplate reads.
        StudioSegment(
            listOf(
                0 to trf("Seçili öğeler (%d)", sel.size),
                1 to tr("Yazılar dışında hepsi"),
                2 to tr("Hiçbiri")
            ),
            modeState.value
        ) { modeState.value = it }
        HintText(tr("İpucu: logoyu ve marka şeritlerini seçip kaydet; başlık ve metinler düzenlenebilir kalsın."))
        Spacer(Modifier.width(1.dp))
        // Both buttons take weight 1f, so they split the row's width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TonalButton(tr("Vazgeç"), Modifier.weight(1f), onClick = onDismiss)
            // Enabled only for a non-blank name; the name itself is passed untrimmed.
            GradientButton(
                tr("Kaydet"),
                Modifier.weight(1f),
                enabled = nameState.value.isNotBlank(),
                onClick = { saveBrandTemplate(state, sel, allIds, onDismiss, nameState, modeState) }
            )
        }
    }
}

/**
 * A null name means naming was abandoned, so nameVersion is skipped.
 */
internal fun finishVersionNaming(state: EditorState, n: String?) {
    if (n != null) {
        state.nameVersion(n)
    }
    // The sheet is cleared in both cases, so a cancelled naming dialog closes just like a
    // confirmed one.
    CanvaBUi.sheet = null
}
