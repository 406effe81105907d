/*
 * Builds the export window from remembered state holders: the chosen options, the render progress,
 * the rendered file, the saved copy and an error text. The global ExportRun.working flag ties
 * these together. It is set when a render starts and cleared in a finally block, and while it is
 * true every option chip ignores taps and the prepare button is disabled. A LaunchedEffect steps a
 * frame index through the project's timeline to drive the preview. A finished render fills out,
 * which brings up the save, save-as, reveal and share-link actions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The studio's export window (File › Export…): a looping preview of the animation, the file
 * format, where it will be shared (ratio preset), the resolution and the loop count; "Animasyonu
 * hazırla" renders a copy of the project through [Exporter] off the UI thread, and the finished
 * file is saved to the export folder. Unpaid exports carry the watermark and stop at 720 px;
 * closing the window cancels a running export.
 */
@Composable
fun ExportWindow(state: EditorState, onClose: () -> Unit) {
    // Read on every recomposition; the frame cache and the preview loop are keyed on this value,
    // so they restart only when p changes.
    val p = state.project
    val scope = rememberCoroutineScope()
    val format = remember { mutableStateOf(ExportFormat.MP4) }
    val preset = remember { mutableStateOf(ExportPreset.ORIGINAL) }
    // Starts at 720, the largest size the resolution chips allow without Pro.
    val side = remember { mutableIntStateOf(720) }
    val repeat = remember { mutableIntStateOf(1) }
    val transparent = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // out holds the rendered file and saved holds the copy written to the export folder or chosen
    // through save-as; both are cleared when a new render starts.
    val out = remember { mutableStateOf<File?>(null) }
    val saved = remember { mutableStateOf<File?>(null) }
    val share = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Read from ExportFolder.dir() once, when the window enters; the holder itself, not its value,
    // is passed to freeBytesOf and saveRendered.
    val dir = remember { mutableStateOf(ExportFolder.dir()) }
    val frames = remember(p) { PreviewFrames(p, 360) }
    val cur = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so it runs once when the window enters composition: SheetStack.open is raised
    // here, and the result of ExportWindowOnDispose() is what runs when the window leaves.
    DisposableEffect(Unit) {
        SheetStack.open += 1
        ExportWindowOnDispose()
    }
    // The preview plays the frames at the project's rate, holds included.
    LaunchedEffect(p) {
        val seq = Exporter.timeline(p)
        // Example: at fps 12 each step waits 1000 / 12 = 83 ms, and n modulo the timeline size
        // wraps a 5-entry timeline from entry 4 back to 0. An empty timeline never enters the
        // loop, so cur stays 0. An fps below 1 is raised to 1, which keeps the division valid.
        var n = 0
        while (seq.isNotEmpty()) { cur.intValue = seq[n % seq.size]; n++; delay(1000L / p.fps.coerceAtLeast(1)) }
    }

    // The close button only calls onClose; nothing here hides the window itself.
    Window(onCloseRequest = onClose, title = tr("Dışa aktar"),
        state = rememberWindowState(size = DpSize(720.dp, 760.dp))) {
        JointoTheme {
            val cs = MaterialTheme.colorScheme
            Surface(Modifier.fillMaxSize(), color = cs.surface) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Dışa aktar"), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(tr("Animasyonun dünyayla tanışmaya hazır."), fontSize = 13.sp, color = cs.onSurfaceVariant)
                    Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black),
                        contentAlignment = Alignment.Center) {
                        // A 3D frame made on the GL thread redraws the preview when it is ready.
                        com.dorviren.jointo.scene3d.Scene3DLive.tick
                        // When frameAt yields null, nothing is drawn and the black box stays
                        // empty.
                        frameAt(frames, cur)?.let { Image(it, p.name) }
                    }
                    Text(trf("%.1f sn · %d kare · %d fps", p.totalSeconds, p.frames.size, p.fps),
                        fontSize = 12.sp, color = cs.onSurfaceVariant)

                    SheetLabel(tr("Dosya biçimi"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Every chip ignores taps while ExportRun.working is set, so the options
                        // on screen match the render in progress.
                        ExportFormat.entries.forEach { f ->
                            JChip(f.ext, format.value == f) { if (!ExportRun.working) format.value = f }
                        }
                    }
                    if (format.value == ExportFormat.PNG)
                        HintText(tr("Şeffaf zeminli PNG dizisi (ZIP). Video kurgu programlarına ve çıkartmalara uygun."))
                    // The Transparent chip appears only for formats with alpha. Its value survives
                    // a switch to another format, but it is ANDed with alpha when the render
                    // starts.
                    if (format.value.alpha) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        JChip(tr("Şeffaf"), transparent.value) { if (!ExportRun.working) transparent.value = !transparent.value }
                    }

                    SheetLabel(tr("Nerede paylaşacaksın?"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ExportPreset.entries.forEach { r ->
                            JChip(r.label, preset.value == r) { if (!ExportRun.working) preset.value = r }
                        }
                    }

                    SheetLabel(tr("Çözünürlük"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // 1080 is a Pro size; without Pro the chip stays but cannot be picked.
                        listOf(480, 720, 1080).forEach { s ->
                            val locked = s > 720 && !Pro.active
                            // A locked chip shows the Pro suffix and ignores taps, so this row
                            // never sets side to 1080 without Pro.
                            JChip(if (locked) "${s}p · Pro" else "${s}p", side.intValue == s) {
                                if (!ExportRun.working && !locked) side.intValue = s
                            }
                        }
                    }

                    // This row is hidden for other formats, but repeat keeps its last value and is
                    // still passed into ExportOpts.
                    if (format.value == ExportFormat.GIF || format.value == ExportFormat.MP4) {
                        SheetLabel(tr("Tekrar · animasyon art arda kaç kez oynasın"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(1, 2, 3, 5).forEach { n ->
                                JChip("${n}×", repeat.intValue == n) { if (!ExportRun.working) repeat.intValue = n }
                            }
                        }
                    }
                    val audioEnd = Exporter.audioEnd(p)
                    // With no audio end and no music, the hint reads Müzik yok. Otherwise it shows
                    // totalSeconds times effectiveRepeat; for example, 4.0 s with an effective
                    // repeat of 3 reads 12.0 sn video.
                    HintText(if (audioEnd <= 0f && p.music == null) tr("Müzik yok")
                        else trf("%.1f sn video", p.totalSeconds * Exporter.effectiveRepeat(p, repeat.intValue)))
                    if (format.value == ExportFormat.GIF && (audioEnd > 0f || p.music != null))
                        HintText(tr("GIF'te ses olmaz; müzikli paylaşım için MP4 seç."))
                    if (!Pro.active) HintText(tr("Videoda küçük bir Jointo etiketi olur. Pro ile filigransız."))

                    if (ExportRun.working) {
                        Text(tr("Canlandırılıyor…"), fontSize = 12.sp)
                        LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
                    }
                    error.value?.let { Text(it, color = cs.error, fontSize = 12.sp) }
                    out.value?.let { f ->
                        Text(tr("Animasyon hazır!"), fontWeight = FontWeight.Bold)
                        saved.value?.let { Text(trf("Kaydedildi: %s", it.absolutePath), fontSize = 12.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Once a copy is saved, the label changes and further taps return at
                            // once, so the file is not saved twice.
                            TonalButton(if (saved.value != null) tr("Galeriye kaydedildi") else tr("Galeriye kaydet")) {
                                if (saved.value != null) return@TonalButton
                                scope.launch {
                                    // The copy runs on the IO dispatcher. Its result becomes
                                    // saved, and a failure shows in the shared error line.
                                    runCatching { withContext(Dispatchers.IO) { saveRendered(f, dir) } }
                                        .onSuccess { saved.value = it }
                                        .onFailure { error.value = tr("Dışa aktarma başarısız") + ": " + friendlyError(it) }
                                }
                            }
                            // Called directly on the UI thread. A null result leaves saved
                            // unchanged, and a thrown error fills the error line.
                            TonalButton(tr("Farklı kaydet…")) {
                                runCatching { Exporter.saveAs(f) }
                                    .onSuccess { r -> r?.let { saved.value = it } }
                                    .onFailure { error.value = tr("Dışa aktarma başarısız") + ": " + friendlyError(it) }
                            }
                            saved.value?.let { s -> TonalButton(tr("Klasörde göster")) { Shell.reveal(s) } }
                            // An MP4 becomes a watch page on the cloud.
                            if (f.extension == "mp4") TonalButton(tr("Bağlantı oluştur")) { share.value = true }
                        }
                        // The sheet also gets the index of the preview frame shown at that moment.
                        if (share.value) ShareLinkSheet(f, p, cur.intValue) { share.value = false }
                    }

                    GradientButton(tr("Animasyonu hazırla"), Modifier.fillMaxWidth().padding(top = 8.dp),
                        Icons.Default.Movie, enabled = !ExportRun.working && p.frames.isNotEmpty()) {
                        // A full disk would fail halfway through; under 64 MB free in the output folder it does not start.
                        if (freeBytesOf(dir) < (64L shl 20)) {
                            // 64L shl 20 is 64 × 1,048,576 = 67,108,864 bytes. Below that, only
                            // the error is set and the previous result stays on screen.
                            error.value = tr("Dışa aktarma başarısız") + ": " + tr("Diskte yer yok"); return@GradientButton
                        }
                        // Clears the previous result and error, so the result section stays hidden
                        // until the new render finishes.
                        error.value = null; out.value = null; saved.value = null; progress.floatValue = 0f
                        // Set on the UI thread before launching, so the button and chips lock at
                        // once rather than when the coroutine starts.
                        ExportRun.working = true
                        // A copy, so edits made while rendering don't reach the file half way.
                        val copy = Json.fromJson(Json.toJson(p))
                        // Transparency is honoured only for alpha formats, and the watermark
                        // follows Pro.active at the moment the render starts.
                        val o = ExportOpts(format.value, side.intValue, preset.value, repeat.intValue,
                            watermark = !Pro.active, transparent = transparent.value && format.value.alpha)
                        // The render runs on the Default dispatcher against copy and the option
                        // snapshot o, so later chip or project changes do not reach it.
                        scope.launch(Dispatchers.Default) {
                            try {
                                out.value = exportOut(copy, o, progress)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown rather than shown as an error, and the
                                // finally block still clears working.
                                throw e
                            } catch (e: Throwable) {
                                error.value = tr("Dışa aktarma başarısız") + ": " + friendlyError(e)
                            } finally { ExportRun.working = false }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Text(dir.value.absolutePath, fontSize = 11.sp, color = cs.onSurfaceVariant, modifier = Modifier.width(560.dp))
                    }
                }
            }
        }
    }
}
