/*
 * Renders a film on Dispatchers.Default, saves it on Dispatchers.IO, and reports the saved path,
 * or an error, through the given Compose states.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runFilmExport(
    film: Film, projects: Map<String, Project>,
    side: MutableIntState, progress: MutableFloatState,
    result: MutableState<File?>, saved: MutableState<String?>,
    error: MutableState<String?>, working: MutableState<Boolean>,
) {
    try {
        val out = withContext(Dispatchers.Default) { exportFilmOutput(film, projects, side, progress) }
        val copy = withContext(Dispatchers.IO) { Exporter.saveToOutput(out) }
        result.value = copy
        // If Exporter finds a sidecar file beside the copy, the message adds a note that the audio
        // went to a WAV file instead.
        saved.value = trf("Kaydedildi: %s", copy.absolutePath) +
            if (Exporter.sidecarOf(copy).isFile)
                "\n" + tr("Ses MP4'e gömülemedi; yanına aynı adlı WAV dosyası olarak yazıldı.")
            else ""
    } catch (e: Throwable) {
        // Every Throwable, cancellation included, lands in error; finally clears working.
        error.value = tr("Dışa aktarma başarısız") + ": " + friendlyError(e)
    } finally { working.value = false }
}
