/*
 * Keeps the export options in remembered states for as long as the sheet is composed, and shows
 * only the options of the chosen format. Kaydet turns the typed pages into ranges, asks for a
 * target file, sets busy, and launches exportSheetSaveOne on a copy of the document. It passes the
 * option states themselves rather than their values. While busy is set, neither the sheet's
 * dismiss nor Vazgeç closes it, and Kaydet is disabled.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The document's export sheet (⌘P or "Dışa aktar"): PDF (PDF/A, compressed, annotations
 * flattened) or one PNG / JPG per page at a resolution, for all pages or the ranges typed; "Kaydet"
 * asks where and writes through [exportSheetSaveOne].
 */
@Composable
fun DocExportSheet(st: DocEditorState) {
    // These are lower-case extensions; the chips show them upper-cased, and the same string goes
    // to the save dialog as the file type.
    val fmt = remember { mutableStateOf("pdf") }
    val pdfA = remember { mutableStateOf(false) }
    val compress = remember { mutableStateOf(true) }
    val flatten = remember { mutableStateOf(false) }
    // The value is kept while pdf is chosen, so switching back to an image format restores the
    // last resolution.
    val dpi = remember { mutableStateOf(150) }
    val busy = remember { mutableStateOf(false) }
    val pages = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    JSheet(title = td("Dışa aktar"), subtitle = st.doc.name, onDismiss = { if (!busy.value) st.sheet = null }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (f in listOf("pdf", "png", "jpg")) Chip(f.uppercase(), fmt.value == f) { fmt.value = f }
        }
        Text(td("Sayfalar (boş: tümü, örn. 1-3,5)"), color = DocUi.muted, fontSize = 11.sp)
        MiniField(pages.value, { pages.value = it }, Modifier.fillMaxWidth())
        if (fmt.value == "pdf") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("PDF/A", pdfA.value) { pdfA.value = !pdfA.value }
            Chip(td("Sıkıştır"), compress.value) { compress.value = !compress.value }
            Chip(td("Yorumları düzleştir"), flatten.value) { flatten.value = !flatten.value }
        } else Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (d in listOf(72, 150, 300)) Chip("$d dpi", dpi.value == d) { dpi.value = d }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            Chip(td("Vazgeç"), false) { if (!busy.value) st.sheet = null }
            Spacer(Modifier.width(8.dp))
            GradientButton(if (busy.value) td("Çalışıyor…") else td("Kaydet"), enabled = !busy.value, height = 38.dp) {
                // For 5 pages a blank field gives the single range 0 until 5, which is indices 0
                // to 4.
                val n = st.doc.pages.size
                // The typed ranges are 1-based; blank means every page.
                val ranges = pages.value.takeIf { it.isNotBlank() }?.let { PdfOps.parseRanges(it, n) } ?: listOf(0 until n)
                // A cancelled dialog returns before busy is set, leaving the sheet open and
                // usable.
                val file = FileDialogs.save(td("Dışa aktar"), PdfTarget.Doc(st).safeName, fmt.value) ?: return@GradientButton
                busy.value = true
                val doc = st.doc.copy()
                // Passing the MutableStates lets the coroutine read the chosen options and change
                // busy.
                scope.launch { exportSheetSaveOne(ranges, doc, file, fmt, pdfA, compress, flatten, dpi, busy, st) }
            }
        }
    }
}
