/*
 * Builds the documents home grid: a row of PDF tool chips, the stored documents newest first, and
 * the template cards. One effect keeps the document list in step with the store, first on the IO
 * dispatcher, then through a snapshotFlow that lists and sorts again whenever state read during
 * the listing changes. The current language is held in a state that each template's remembered
 * open action keeps, so those actions are not recreated when the language changes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The DOCS home page ("Belgeler & PDF"), under the area shortcuts: the PDF tools that start from files (merge,
 * organise, split), the documents stored in `data/docs` ([DocsIndex]) and the business and office
 * templates ([BusinessTemplates.all]) as cards that open a new document. [toast] shows the split's
 * outcome.
 */
@Composable
fun DocsPage(toast: (String) -> Unit) {
    val lang = remember { mutableStateOf(I18n.lang.code) }
    // Written on every recomposition, so the open actions that hold this state object read the
    // current language.
    lang.value = I18n.lang.code
    var docs by remember { mutableStateOf(emptyList<DocProject>()) }
    LaunchedEffect(Unit) {
        // The first listing loads the store off the composition; later ones follow its revision.
        withContext(Dispatchers.IO) { DocsIndex.list() }
        // The IO call's result is not kept; the flow's first emission fills docs and later ones
        // replace it, sorted by updatedAt with the newest first.
        snapshotFlow { DocsIndex.list() }.collect { l -> docs = l.sortedByDescending { it.updatedAt } }
    }
    GridPage(170.dp) {
        full {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(td("Dosyaları birleştir"), false) { DocQuick.mergePdfs() }
                Chip(td("Sayfaları düzenle"), false) { DocQuick.organizePdf() }
                Chip(td("PDF böl"), false) { DocQuick.splitPdf(toast) }
            }
        }
        // With no stored documents, the heading and cards are skipped and the templates follow the
        // tool chips directly.
        if (docs.isNotEmpty()) {
            full { Text(td("Belgelerim"), color = DocUi.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            // The "doc:" and "tpl:" prefixes keep a document and a template with the same id from
            // sharing one key in this grid.
            items(docs, key = { "doc:" + it.id }) { d ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DocUi.panel)
                        .border(1.dp, DocUi.line, RoundedCornerShape(10.dp)).clickable { DocNav.open(d) }.padding(10.dp)
                ) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(d.name, color = DocUi.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(tdf("%d sayfa", d.pages.size), color = DocUi.muted, fontSize = 11.sp)
                        }
                        DocCardMenu(d)
                    }
                }
            }
        }
        full { Text(td("Şablonlar"), color = DocUi.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        items(BusinessTemplates.all, key = { "tpl:" + it.id }) { t ->
            TemplateDocCard(t, lang.value, remember(t) { TemplateDocOpenAction(t, lang) })
        }
    }
}
