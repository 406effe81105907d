/*
 * Builds the film's export sheet and starts two separate exports from it. Sheet-local states
 * (size, progress, result, saved message, error and a working flag) are created here and handed to
 * runFilmExport, which is launched on the composition's coroutine scope. The sheet itself only
 * shows what those states hold. The SRT path writes FilmCaptions.srt on the IO dispatcher and
 * reports into the same saved and error states. The working flag blocks both buttons and the size
 * chips while it is set.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
 * The film's export sheet: the MP4 at 24 fps in the picked size (through [runFilmExport], with the
 * watermark unless Pro), and the film's CAPTION texts as an `.srt` file beside it.
 */
@Composable
fun FilmExportSheet(ed: FilmEditor, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // A free user starts on 720, so the sheet never opens on the locked size.
    val side = remember { mutableIntStateOf(if (Pro.active) 1080 else 720) }
    val progress = remember { mutableFloatStateOf(0f) }
    val result = remember { mutableStateOf<File?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    JSheet(tr("Filmi dışa aktar"), trf("%s · MP4, %d kare/sn", ed.film.name, Film.FPS), onDismiss) {
        Text(tr("Boyut"), fontSize = 12.sp, color = cs.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The long side of the video; the short side follows the film's aspect. 1080 is a Pro size.
            for (s in listOf(720, 1080)) {
                // Only sizes above 720 lock, and only without Pro. A locked chip is still shown,
                // but tapping it does nothing, and so does tapping any chip while working.
                val locked = s > 720 && !Pro.active
                JChip(if (locked) "${s}p · Pro" else "${s}p", side.intValue == s) { if (!working.value && !locked) side.intValue = s }
            }
        }
        Spacer(Modifier.height(10.dp))
        if (working.value) {
            LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
        }
        saved.value?.let { Text(it, fontSize = 12.sp) }
        error.value?.let { Text(it, color = cs.error, fontSize = 12.sp) }
        if (!Pro.active) {
            Text(tr("Ücretsiz sürümde videoya Jointo filigranı eklenir."), fontSize = 11.sp, color = cs.onSurfaceVariant)
        }
        Spacer(Modifier.height(10.dp))
        // Disabled while an export runs and for a film with no shots.
        GradientButton(tr("MP4 olarak kaydet"), Modifier.fillMaxWidth(), Icons.Default.Movie, enabled = !working.value && ed.film.shots.isNotEmpty()) {
            // Clears the previous outcome and resets progress before launching, so the sheet shows
            // only this run's result.
            working.value = true; error.value = null; saved.value = null; progress.floatValue = 0f
            scope.launch { runFilmExport(ed.film, ed.projects, side, progress, result, saved, error, working) }
        }
        Spacer(Modifier.height(8.dp))
        // Recomputed on each composition; only CAPTION texts go into the SRT.
        val hasCaptions = ed.film.texts.any { it.style == FilmTextStyle.CAPTION }
        TonalButton(tr("Altyazıyı SRT olarak kaydet"), Modifier.fillMaxWidth(), Icons.Default.Subtitles) {
            // A tap during an MP4 export is ignored.
            if (working.value) return@TonalButton
            // Checked before the save dialog, so no dialog opens for a film without captions.
            if (!hasCaptions) { error.value = tr("Filmde altyazı yok"); return@TonalButton }
            // A cancelled dialog returns null and ends the click without any message.
            val out = FileDialogs.save(tr("SRT olarak kaydet…"), safeName(ed.film.name) + ".srt", "srt") ?: return@TonalButton
            scope.launch {
                // The file is written off the UI thread, and runCatching turns a write failure
                // into a Result rather than letting it escape the coroutine. The onSuccess and
                // onFailure blocks run after withContext returns, back on the scope's own context.
                val r = withContext(Dispatchers.IO) { runCatching { out.writeText(FilmCaptions.srt(ed.film)) } }
                r.onSuccess { saved.value = trf("Kaydedildi: %s", out.absolutePath) }
                r.onFailure { error.value = tr("Dışa aktarma başarısız") + ": " + friendlyError(it) }
            }
        }
    }
}
