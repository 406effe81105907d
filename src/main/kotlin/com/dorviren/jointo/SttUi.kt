/*
 * Shows a sheet that turns the given voice clips into subtitle lines for the film being edited.
 * Pressing the create button runs start(). It works on the IO dispatcher: it downloads the chosen
 * model if it is missing, transcribes each clip in turn and turns its words into captions. Along
 * the way it writes status and progress into Compose state, which the sheet redraws from. Captions
 * are applied in one ed.edit call only after every clip has succeeded, so a failure or a cancel
 * adds nothing. While busy is set, model choice and closing are locked, and done counts the lines
 * added and reveals the SRT export.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Seslendirmelerden otomatik altyazı üretme sayfası: model seçimi + ilerleme. */
@Composable
fun SubtitleSheet(ed: FilmEditor, clips: List<AudioClip>, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    // Starts on the best model already installed; when none is installed it falls back to
    // ACCURATE, which is then downloaded on the first run.
    var model by remember { mutableStateOf(Stt.bestInstalled() ?: Stt.Model.ACCURATE) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    var done by remember { mutableStateOf(0) }         // kaç satır eklendi
    var error by remember { mutableStateOf<String?>(null) }
    // The download callback polls this flag, and it is checked after each clip's transcription, so
    // a clip already being transcribed runs to its end before the cancel takes effect.
    var cancel by remember { mutableStateOf(false) }

    // Dismissal is ignored while busy, so the sheet cannot close while the background job is still
    // writing its state.
    fun close() { if (!busy) onDismiss() }

    fun start() {
        // Reset before launching so a rerun starts with a zero count and no stale error or cancel
        // flag left from the previous run.
        busy = true; error = null; cancel = false; done = 0
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    // Captions are gathered here and applied only after the loop, so a failure on
                    // a later clip leaves earlier clips' captions unapplied as well.
                    val results = ArrayList<Pair<AudioClip, List<Stt.Caption>>>()
                    // Model kurulu değilse önce indirilir.
                    if (!model.installed) {
                        status = trf("Model indiriliyor (%d MB, bir kez)…", model.sizeMb)
                        Stt.download(model, { progress = it }, { cancel })
                    }
                    clips.forEachIndexed { i, c ->
                        val pref = trf("Yazıya çevriliyor: %s (%d / %d)", c.name, i + 1, clips.size)
                        // Shows a preparing prefix until the first progress callback replaces it
                        // with the plain per-clip line.
                        status = tr("Model hazırlanıyor…") + " " + pref
                        progress = 0f
                        val f = Stt.transcribe(File(c.src), model) { p ->
                            progress = p; status = pref
                        }
                        // The thrown IllegalStateException becomes a runCatching failure, and
                        // onFailure then sees cancel set and shows no error.
                        check(!cancel) { "cancelled" }
                        results.add(c to Stt.captions(f.words))
                    }
                    results
                }
            }
            // Cleared on both success and failure, so the buttons come back whatever the outcome.
            busy = false; status = null
            r.onSuccess { results ->
                ed.edit {
                    // done is the sum of what apply returns for each clip; for example, two clips
                    // returning 5 and 3 give 8 for this run, since start() reset it to 0.
                    for ((clip, caps) in results) done += FilmCaptions.apply(ed.film, clip, caps)
                }
                ed.message = trf("%d altyazı satırı eklendi", done)
            }
            r.onFailure { e ->
                System.err.println("Jointo: altyazı: $e")
                error = if (cancel) null else tr("Altyazı oluşturulamadı") + ": " + (e.message ?: "")
            }
        }
    }

    JSheet(tr("Otomatik altyazı"), trn(clips.size,
        "1 seslendirme yazıya çevrilir", "%d seslendirme yazıya çevrilir"), ::close) {
        // Without the speech-to-text tool only this notice is shown, and return@JSheet skips every
        // control below.
        if (!Stt.available) {
            Text(tr("Bu sürümde ses → yazı aracı yok."), color = cs.error, fontSize = 13.sp)
            return@JSheet
        }
        SheetLabel(tr("Model"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (m in Stt.Model.entries) {
                // Clicks are ignored while busy, so the model cannot change in the middle of a
                // run.
                JChip(m.chip, model == m, onClick = { if (!busy) model = m })
            }
        }
        Text(
            if (model == Stt.Model.ACCURATE)
                tr("Doğru: marka adları ve uzun cümlelerde daha iyi, biraz daha yavaş.")
            else tr("Hızlı: kısa ve temiz kayıtlar için."),
            color = cs.onSurfaceVariant, fontSize = 12.sp,
        )
        Text(
            tr("Konuşma bu bilgisayarda yazıya çevrilir; ses hiçbir yere gönderilmez. Okunuş sözlüğündeki adlar doğru yazılır."),
            color = cs.onSurfaceVariant, fontSize = 11.sp,
        )

        // status is non-null only during a run, so the label and progress bar appear only then.
        status?.let { s ->
            Text(s, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            LinearProgressIndicator(
                progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp),
                color = JointoPurple,
            )
        }
        error?.let { Text(it, color = cs.error, fontSize = 12.sp) }
        // Shown only after a finished run that added at least one line.
        if (done > 0 && !busy) {
            Text(trf("%d altyazı satırı Yazı izine eklendi. Satırları tıklayıp düzeltebilirsin.", done),
                color = JointoTealText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (busy) {
                TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { cancel = true }
            } else {
                if (done > 0) {
                    TonalButton(tr("SRT olarak kaydet…"), Modifier.weight(1f)) {
                        // A blank film name falls back to "altyazi", so an unnamed film defaults
                        // to "altyazi.srt".
                        val defName = ed.film.name.ifBlank { "altyazi" } + ".srt"
                        // A cancelled dialog gives null; write failures are shown as an
                        // error.
                        FileDialogs.save(tr("SRT olarak kaydet…"), defName, "srt")
                            ?.let { runCatching { it.writeText(FilmCaptions.srt(ed.film)) }
                                .onFailure { e -> error = tr("SRT kaydedilemedi") + ": " + (e.message ?: "") } }
                    }
                }
                // Disabled when there are no clips; after a successful run the label switches to
                // the regenerate text.
                GradientButton(
                    if (done > 0) tr("Yeniden oluştur") else tr("Altyazı oluştur"),
                    Modifier.weight(1f), Icons.Default.Check,
                    enabled = clips.isNotEmpty(), onClick = { start() },
                )
            }
        }
    }
}
