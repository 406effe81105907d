package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * "Sunumu dışa aktar": PDF, PDF with speaker notes, a PNG per slide, MP4 or PowerPoint, with or
 * without the hidden slides and, for the video, the seconds per slide. The file is asked for, then
 * [slideExportTask] writes it and reports on the editor.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SlideExportSheet(st: DocEditorState) {
    val scope = rememberCoroutineScope()
    val fmt = remember { mutableStateOf("pdf") }
    val hidden = remember { mutableStateOf(false) }
    val sec = remember { mutableFloatStateOf(5f) }
    val prog = remember { mutableFloatStateOf(0f) }
    val busy = remember { mutableStateOf(false) }
    val choices = listOf(
        "pdf" to "PDF", "notes" to td("PDF (notlu)"), "png" to td("PNG dizisi"),
        "mp4" to td("Video (MP4)"), "pptx" to "PowerPoint (PPTX)",
    )
    JSheet(td("Sunumu dışa aktar"), st.doc.name, { if (!busy.value) st.sheet = null }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            choices.forEach { (k, l) -> JChip(l, fmt.value == k) { if (!busy.value) fmt.value = k } }
        }
        Spacer(Modifier.height(10.dp))
        DeskToggle(td("Gizli slaytları dahil et"), hidden.value) { hidden.value = it }
        if (fmt.value == "mp4") {
            StudioSlider(td("Süre"), sec.floatValue, 1f..30f, { "%.0f ".format(it) + td("sn") }, step = 1f) {
                sec.floatValue = it
            }
        }
        if (busy.value) LinearProgressIndicator(progress = { prog.floatValue }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        GradientButton(td("Kaydet…"), Modifier.fillMaxWidth(), enabled = !busy.value) {
            // The notes go into a PDF; PNGs into a folder named after the chosen file.
            val ext = when (fmt.value) { "notes" -> "pdf"; else -> fmt.value }
            val name = safeName(st.doc.name.ifBlank { td("Adsız sunum") })
            val f = FileDialogs.save(td("Sunumu dışa aktar"), "$name.$ext", ext) ?: return@GradientButton
            DocStore.save(st.doc)
            busy.value = true; prog.floatValue = 0f
            scope.launch { slideExportTask(st.doc.copy(), f, fmt, hidden, sec, prog, busy, st) }
        }
    }
}
