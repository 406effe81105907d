/*
 * Shows a sheet where the user picks one of six export kinds as chips, then saves the song to a
 * file they choose. Pressing the save button asks for a path, saves the project and takes a
 * snapshot of it, then runs the export in a coroutine. A choice whose key equals the `ext` of a
 * `MusicMix.Format` entry is rendered by `MusicMix.export` on the IO dispatcher. Any other choice
 * goes to `exportSheetFinish`, which gets the same state holders. `busy`, `progress`, `done` and
 * `err` drive the progress bar, the saved path and the error text, and `st.busy` mirrors the
 * running export to the editor.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The song's export sheet (File › Export, Ctrl+E): the mixdown as MP3, M4A or WAV through
 * [MusicMix.export], or the MIDI file, the stems or the `.jointomusic` package through
 * [exportSheetFinish]. The Pro gates are the exporters' own: a locked choice ends with their
 * message.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun MusicExportSheet(st: MusicEditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The first selection is the extension of the free plan's format.
    val what = remember { mutableStateOf(MusicPro.freeFormat().ext) }
    val progress = remember { mutableStateOf(0f) }
    val busy = remember { mutableStateOf(false) }
    // An empty path means nothing has been saved yet, so the saved-path text stays hidden until an
    // export sets a real file.
    val done = remember { mutableStateOf(File("")) }
    val err = remember { mutableStateOf("") }
    val choices = listOf(
        "mp3" to "MP3", "m4a" to "M4A", "wav" to "WAV",
        "midi" to "MIDI", "stems" to td("Kanallar (stem)"), "jointomusic" to td("Paket"),
    )
    JSheet(td("Dışa aktar"), st.project.name, onDismiss) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clicks are ignored while busy, because the coroutine reads `what.value` after launch
            // and a change mid-export would alter its branch.
            choices.forEach { (k, l) -> JChip(l, what.value == k) { if (!busy.value) what.value = k } }
        }
        Spacer(Modifier.height(10.dp))
        if (busy.value) LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
        if (done.value.path.isNotEmpty()) Text(tdf("Kaydedildi: %s", done.value.absolutePath), fontSize = 12.sp)
        if (err.value.isNotEmpty()) Text(err.value, color = cs.error, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        GradientButton(td("Kaydet…"), Modifier.fillMaxWidth(), enabled = !busy.value) {
            // The extension comes from the choice key, except "midi" becomes "mid" and "stems"
            // becomes "zip". For example, "jointomusic" is used as it is.
            val ext = when (what.value) { "midi" -> "mid"; "stems" -> "zip"; else -> what.value }
            val name = safeName(st.project.name.ifBlank { td("Yeni müzik") })
            // A cancelled dialog returns null, which leaves the lambda before any state is touched
            // or the project is saved.
            val f = FileDialogs.save(td("Dışa aktar"), "$name.$ext", ext) ?: return@GradientButton
            // Saves first, then snapshots `st.project`, so the export works on the stored version
            // even if the editor changes during the run.
            st.save()
            val p = st.project
            // Clears the previous run's result, error and progress before the new one starts.
            busy.value = true; err.value = ""; progress.value = 0f; done.value = File("")
            st.busy = td("Dışa aktarılıyor…")
            scope.launch {
                // Formats are matched by extension against the chip key; no match hands the whole
                // job to `exportSheetFinish`.
                val format = MusicMix.Format.entries.firstOrNull { it.ext == what.value }
                if (format == null) {
                    exportSheetFinish(st, f, p, what, progress, busy, done, err)
                } else {
                    // `runCatching` inside the IO context turns any exception into a failed
                    // `Result`. Progress updates are written to the state from that IO thread.
                    val r = withContext(Dispatchers.IO) {
                        runCatching { MusicMix.export(p, f, format, progress = { progress.value = it }) }
                    }
                    // `busy` and `st.busy` are cleared on both outcomes, before the result is
                    // looked at.
                    busy.value = false; st.busy = null
                    // On success the returned file, not `f`, becomes the saved path. A failure
                    // with no message still shows the prefix, followed by an empty detail.
                    r.onSuccess { out -> done.value = out; st.message = tdf("Kaydedildi: %s", out.name) }
                        .onFailure { err.value = td("Dışa aktarılamadı") + ": " + (it.message ?: "") }
                }
            }
        }
    }
}
