/*
 * Lets the user pick an audio or video file, choose a recognition model, transcribe it on a
 * background coroutine while a status line and progress bar update, then copy the text or save it
 * as TXT or SRT. All state lives in remembered Compose states. The model, status, progress and
 * cancel holders are handed to transcribeFile as State objects, so the running job reads and
 * writes the same values the UI observes. start() clears the previous outputs before launching,
 * and its finally block returns the pane to idle. Cancelling only raises a flag that the job is
 * expected to poll.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.ContentCopy
import com.dorviren.jointo.icons.filled.FolderOpen
import com.dorviren.jointo.icons.filled.Stop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun SpeechToTextPane() {
    // The scope belongs to this composition, so a job launched from it is cancelled when the pane
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var file by remember { mutableStateOf<File?>(null) }
    // The holder itself is kept, not only the delegate, so the same State can be passed to
    // transcribeFile.
    val modelS = remember {
        // Prefer an installed model, otherwise ACCURATE
        mutableStateOf(Stt.bestInstalled() ?: Stt.Model.ACCURATE)
    }
    var model by modelS
    var busy by remember { mutableStateOf(false) }
    // statusS, progressS and cancelS are kept as holders for the same reason: transcribeFile
    // receives them directly.
    val statusS = remember { mutableStateOf<String?>(null) }
    var status by statusS
    val progressS = remember { mutableFloatStateOf(0f) }
    var progress by progressS
    val cancelS = remember { mutableStateOf(false) }
    var cancel by cancelS
    // A non-null result is what makes the result panel appear; clearing it hides the panel.
    var result by remember { mutableStateOf<Stt.Result?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The note is drawn only inside the result panel, so a note set while result is null stays
    // hidden.
    var note by remember { mutableStateOf<String?>(null) }

    // Transcribes the picked file in the background, updating status and progress
    fun start(picked: File) {
        // The previous run's outputs are cleared before the work starts, so stale text never shows
        // beside new progress.
        busy = true
        // Resetting the flag here keeps a cancel pressed during an earlier run from stopping this
        // one at once.
        cancel = false
        progress = 0f
        result = null
        error = null
        note = null
        // Conversion and recognition run on Dispatchers.IO so they do not block the UI thread.
        scope.launch(Dispatchers.IO) {
            // Only Stt.UnreadableAudio is turned into a null result with a message; any other
            // failure is rethrown to the catch below.
            try {
                // Stt.transcribe converts the file to 16 kHz mono itself; an unreadable file
                // comes back as Stt.UnreadableAudio.
                result = transcribeFile(picked, modelS, statusS, progressS, cancelS).getOrElse { e ->
                    if (e is Stt.UnreadableAudio) {
                        // If the user cancelled, no message is shown and the result stays null.
                        if (!cancel) error = tr("Seçilen dosyadan ses anlaşılamadı. MP3, WAV, AIFF, M4A desteklenir.")
                        null
                    } else throw e
                }
            } catch (e: Exception) {
                // Coroutine cancellation, for example when the pane leaves composition and the
                // scope is cancelled, must propagate and not be shown as a conversion error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Errors raised after the user pressed cancel are dropped. A blank message falls
                // back to the generic failure text.
                if (!cancel) error =
                    if (e.message.isNullOrBlank()) tr("Dönüşüm başarısız.") else e.message
            } finally {
                // This runs after success, failure and coroutine cancellation. Clearing status
                // hides the progress bar, and clearing busy brings back the start button and
                // unlocks the model chips.
                status = null
                busy = false
                cancel = false
                progress = 0f
            }
        }
    }

    // The intro is drawn even when the speech tool is missing.
    Intro(
        tr("Sesten metne"),
        tr("Bir ses ya da video dosyasındaki Türkçe konuşmayı yazıya çevir; metni kopyala ya da TXT / SRT altyazı olarak kaydet. Ses bu bilgisayarda işlenir, hiçbir yere gönderilmez.")
    )

    // Without the speech tool, only the intro and this notice are drawn.
    if (!Stt.available) {
        Text(tr("Bu sürümde ses → yazı aracı yok."), color = MusicUi.muted, fontSize = 13.sp)
        // The early return skips the panel, but the state remembered above is kept.
        return
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MusicUi.panel)
            .border(1.dp, MusicUi.line, RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clicks are ignored while busy, so file stays the one being transcribed until the run
            // ends; the save names below are derived from it.
            TonalButton(
                if (file == null) tr("Ses ya da video dosyası seç…") else tr("Başka dosya seç…"),
                icon = Icons.Filled.FolderOpen,
                onClick = {
                    if (busy) return@TonalButton
                    val picked = FileDialogs.open(
                        tr("Ses ya da video dosyası seç…"),
                        (FileDialogs.AUDIO + listOf("mov", "m4v")).distinct()
                    )
                    if (picked != null) {
                        // If the dialog returns null, the current file and its outputs stay as
                        // they were.
                        file = picked
                        // A new file discards the previous file's transcript and error.
                        result = null
                        error = null
                    }
                },
            )
            file?.let { picked ->
                val playingThis = ClipPreview.playing == picked.absolutePath
                TonalButton(
                    if (playingThis) tr("Durdur") else tr("Dinle"),
                    icon = if (playingThis) Icons.Filled.Stop else Icons.Default.PlayArrow,
                    onClick = { ClipPreview.toggle(picked.absolutePath) },
                )
                // weight(1f) gives the name whatever width is left in the row, and maxLines = 1
                // keeps a long name on a single line.
                Text(
                    picked.name,
                    color = MusicUi.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        SheetLabel(tr("Model"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // There is one chip per model entry. Selection is locked while busy because the
            // running job was given modelS.
            for (m in Stt.Model.entries) {
                JChip(
                    m.chip,
                    selected = model == m,
                    onClick = {
                        if (!busy) model = m
                    },
                )
            }
        }
        // Any model other than ACCURATE gets the fast description.
        Text(
            if (model == Stt.Model.ACCURATE)
                tr("Doğru: marka adları ve uzun cümlelerde daha iyi, biraz daha yavaş.")
            else
                tr("Hızlı: kısa ve temiz kayıtlar için."),
            color = MusicUi.muted,
            fontSize = 12.sp,
        )

        // The progress bar shows only while status is set, which happens after the first stage
        // callback.
        status?.let {
            Text(it, color = MusicUi.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = JointoPurple,
            )
        }
        // Errors are shown whether or not a result is present, for example after a failed save.
        error?.let { Text(it, color = Color(0xFFD32F2F), fontSize = 12.sp) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The cancel button takes the start button's slot for as long as the run lasts.
            if (busy) {
                // This only raises the flag that the shouldCancel callbacks poll. The coroutine
                // itself is not cancelled.
                TonalButton(tr("Vazgeç"), onClick = { cancel = true }, modifier = Modifier.weight(1f))
            } else {
                // The button is disabled without a file, and the click handler checks for null
                // again before starting.
                GradientButton(
                    tr("Yazıya çevir"),
                    icon = Icons.Default.Check,
                    enabled = file != null,
                    onClick = {
                        val picked = file ?: return@GradientButton
                        start(picked)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The copy and save actions all read r, the result captured here, rather than re-reading
        // state.
        result?.let { r ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(MusicUi.panel)
                    .border(1.dp, MusicUi.line, RoundedCornerShape(18.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The count comes from r.words, the same list the SRT captions are built from.
                Text(
                    trf("Metin · %d kelime", r.words.size),
                    color = MusicUi.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                if (r.truncated) {
                    Text(
                        trf(
                            "Kayıt çok uzun: yalnız ilk %d dakika yazıya çevrildi.",
                            (r.seconds / 60).toInt()
                        ),
                        color = Color(0xFFB26A00),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                SelectionContainer {
                    Text(
                        r.text,
                        color = MusicUi.ink,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // "metin" is the base name when no file is set.
                val base = safeName(file?.nameWithoutExtension ?: "metin")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Copying sets a note but leaves any existing error in place.
                    TonalButton(tr("Kopyala"), icon = Icons.Filled.ContentCopy,
                        modifier = Modifier.weight(1f), onClick = {
                            clipboard.setText(AnnotatedString(r.text))
                            note = tr("Metin kopyalandı")
                        })
                    // A null file from the dialog means the user cancelled, so nothing happens. A
                    // successful write clears the error, and a failed write clears the note and
                    // shows the exception message or a generic text.
                    TonalButton(tr("Metin olarak kaydet…"), modifier = Modifier.weight(1f), onClick = {
                        val out = FileDialogs.save(tr("Metin olarak kaydet…"), "$base.txt", "txt")
                        if (out != null) runCatching { out.writeText(r.text) }
                            .onSuccess { error = null; note = trf("Kaydedildi: %s", out.name) }
                            .onFailure { note = null; error = it.message ?: tr("Kaydedilemedi.") }
                    })
                    // The SRT text is built by grouping r.words into captions and formatting them,
                    // with the same success and failure handling as the text save.
                    TonalButton(tr("SRT olarak kaydet…"), modifier = Modifier.weight(1f), onClick = {
                        val out = FileDialogs.save(tr("SRT olarak kaydet…"), "$base.srt", "srt")
                        if (out != null) runCatching { out.writeText(Stt.srt(Stt.captions(r.words))) }
                            .onSuccess { error = null; note = trf("Kaydedildi: %s", out.name) }
                            .onFailure { note = null; error = it.message ?: tr("Kaydedilemedi.") }
                    })
                }
                // The note appears only while the result panel is shown.
                note?.let {
                    Text(it, color = JointoTealText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
