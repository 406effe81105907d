/*
 * Saves a ready speech file as WAV through a save dialog, and runs speech-to-text on an IO thread
 * while reporting into shared Compose states. startSpeechToText resets those states, sets busy and
 * clears it when the job ends; selectModel reads the same busy flag. A true cancel flag hides the
 * error of a stopped job.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Güvenli dosya adı — "Lose Control.wav" gibi. */
fun safeName(s: String): String {
    // Characters from the class such as colon, slashes and pipe become "-", then spaces and
    // trailing dots go: "AC/DC: Live." gives "AC-DC- Live".
    val clean = s.replace(Regex("[:/\\\\?*\"<>|]"), "-").trim().trimEnd('.')
    // A name left blank after cleaning falls back to "ses".
    return if (clean.isBlank()) "ses" else clean
}

/** Hazır konuşma dosyasını, diyalogla seçilen konuma WAV olarak kopyalar. */
internal fun saveWav(f: File, text: String, onFailed: (String) -> Unit = {}, onSaved: (String) -> Unit) {
    // If the dialog returns null, the function returns and neither callback runs.
    val out = FileDialogs.save(tr("WAV olarak kaydet…"), safeName(TtsAudio.name(text).trimEnd('…')) + ".wav", "wav") ?: return
    // A file already at the target is replaced; on failure the error goes to stderr and to
    // onFailed.
    runCatching { f.copyTo(out, overwrite = true) }.onSuccess { onSaved(out.name) }
        .onFailure { System.err.println("Jointo: WAV kaydı: $it"); onFailed(tr("Kaydedilemedi") + ": " + (it.message ?: "")) }
}

/** Seçilen dosyayı arka planda metne çevirir; sonucu ya da hatayı durumlara yazar. */
private fun startSpeechToText(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    result: MutableState<Stt.Result?>,
    note: MutableState<String?>,
    cancel: MutableState<Boolean>,
    progress: MutableFloatState,
    model: MutableState<Stt.Model>,
    status: MutableState<String?>,
    f: File,
) {
    // The reset runs before launch, so a stale result, error or earlier cancel flag does not leak
    // into this run.
    busy.value = true
    error.value = null
    result.value = null
    note.value = null
    cancel.value = false
    progress.floatValue = 0f
    scope.launch {
        val r = withContext(Dispatchers.IO) {
            runCatching {
                // getOrThrow turns a failed Result into an exception, so both kinds of failure end
                // up in r.
                transcribeFile(f, model, status, progress, cancel).getOrThrow()
            }
        }
        busy.value = false
        status.value = null
        r.onSuccess { result.value = it }
        r.exceptionOrNull()?.let { e ->
            System.err.println("Jointo: sesten metne: $e")
            // İptal edilen işlem hata göstermez.
            error.value = when {
                // This is checked first, so a cancelled job shows no error even for unreadable
                // audio.
                cancel.value -> null
                e is Stt.UnreadableAudio -> tr("Bu dosyanın sesi okunamadı (MP4/MOV ve M4A (AAC), MP3, WAV desteklenir).")
                else -> tr("Yazıya çevrilemedi") + ": " + (e.message ?: "")
            }
        }
    }
}

/** Çeviri sürerken model değiştirilemez. */
private fun selectModel(m: Stt.Model, busy: MutableState<Boolean>, model: MutableState<Stt.Model>) {
    // While busy is true, the request is ignored.
    if (!busy.value) model.value = m
}

/** Çeviri sonucunu gösteren yazı kutusu. */
@Composable
private fun ResultText(r: Stt.Result) {
    // An empty or blank transcript shows a placeholder line.
    val text = r.text.ifBlank { tr("Konuşma bulunamadı.") }
    val shape = RoundedCornerShape(12.dp)
    Text(
        text,
        fontSize = 15.sp,
        lineHeight = 23.sp,
        color = MusicUi.ink,
        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).clip(shape)
            .background(MusicUi.bg).padding(14.dp),
    )
}
