/*
 * Shows the accessibility report for the editor's project together with a colour-blind preview of
 * the current frame. Two launched effects feed the sheet. One runs the check on a JSON round-trip
 * copy of the project whenever the AA/AAA level or the revision counter changes. The other renders
 * the preview whenever the filter, the revision or the current frame changes. Fix buttons go
 * through a11ySheetFix and then bump the revision, so the report and the preview are rebuilt from
 * the edited project.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The studio's accessibility check of the open project (Dosya › "Erişilebilirliği denetle…" sets
 * [CanvacUi.a11y]): the report of [A11yCheck] at AA or AAA, each finding with its frame, "Göster"
 * and, when it has one, "Düzelt"; and the colour-blind preview of the current frame.
 */
@Composable
fun A11ySheet(state: EditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The level and the filter stay MutableState holders rather than delegated vars, because the
    // holders themselves are passed to a11ySheetCheck and a11ySheetPreview.
    val aaa = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf<ColorBlind?>(null) }
    // Each fix bumps this counter, which restarts both effects.
    var rev by remember { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<A11yReport?>(null) }
    var failed by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    // Both render many frames, so they run off the UI thread; the check reads a copy taken here.
    LaunchedEffect(aaa.value, rev) {
        // Clearing first puts the sheet back into its "Denetleniyor…" state while a new check
        // runs. A null result afterwards counts as a failed check.
        report = null; failed = false
        val copy = Json.fromJson(Json.toJson(state.project))
        report = withContext(Dispatchers.Default) { a11ySheetCheck(copy, aaa) }
        failed = report == null
    }
    LaunchedEffect(filter.value, rev, state.frameIndex) {
        preview = withContext(Dispatchers.Default) {
            // The scale gives a preview 320 wide: a 1280-wide project gets 0.25. maxOf keeps a
            // zero width from dividing by zero.
            a11ySheetPreview(state.project, state.frameIndex, 320f / maxOf(state.project.width, 1), filter)
        }
    }
    JSheet(tr("Erişilebilirlik denetimi"), tr("Yazı kontrastı, yazı boyutu, altyazı, alternatif metin, yanıp sönme ve sarsıntı"), onDismiss) {
        StudioChipRow {
            listOf(false to "AA", true to "AAA").forEach { (v, l) -> DeskChip(l, aaa.value == v) { aaa.value = v } }
        }
        val r = report
        when {
            failed -> Text(tr("Denetim yapılamadı"), color = cs.error)
            r == null -> HintText(tr("Denetleniyor…"))
            r.findings.isEmpty() -> {
                Text(tr("Sorun bulunmadı"), fontWeight = FontWeight.Bold)
                HintText(tr("Her şey yolunda görünüyor. Yine de videoyu sesi kapalıyken bir kez izle."))
            }
            else -> {
                Text(trf("%d sorun, %d uyarı", r.errors, r.warnings), fontWeight = FontWeight.Bold)
                // The bulk button leaves out caption findings, but those still get their own
                // Düzelt button in the list below.
                val fixable = r.findings.filter { it.fix != null && it.fix != A11yFixKind.CAPTION }
                if (fixable.isNotEmpty()) TonalButton(trf("Düzeltilebilen %d sorunu düzelt", fixable.size)) {
                    // The count a11ySheetFix returns is ignored and rev is bumped either way, so
                    // the check reruns even when nothing changed.
                    a11ySheetFix(state, fixable, aaa.value); rev++
                }
                r.findings.forEach { f ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(f.message, fontSize = 13.sp,
                                color = if (f.sev == A11ySev.ERROR) cs.error else cs.onSurface)
                            // A negative frame marks a finding tied to no single frame, so it gets
                            // neither caption nor Göster. Frame 0 reads "Kare 1".
                            if (f.frame >= 0) StudioCaption(trf("Kare %d", f.frame + 1))
                        }
                        if (f.frame >= 0) TextButton(onClick = { state.seek(f.frame) }) { Text(tr("Göster")) }
                        if (f.fix != null) TextButton(onClick = { a11ySheetFix(state, listOf(f), aaa.value); rev++ }) {
                            Text(tr("Düzelt"))
                        }
                    }
                }
            }
        }
        // The scan summary shows for any finished report, including one with no findings.
        r?.let { HintText(trf("%d yazı ve %d kare tarandı · en çok %s parlama/sn", it.checkedTexts, it.checkedFrames, fmt("%.1f", it.maxFlashes))) }
        StudioCaption(tr("Renk körlüğü"))
        StudioChipRow(scrollable = true) {
            // Normal stands for the null filter.
            DeskChip(tr("Normal"), filter.value == null) { filter.value = null }
            ColorBlind.entries.forEach { c -> DeskChip(c.label, filter.value == c) { filter.value = c } }
        }
        preview?.let { Image(it, tr("Önizleme")) }
        HintText(tr("Renkler yalnızca önizlemede değişir. Bilgiyi yalnız renkle vermemeye çalış: etiket, desen ya da simge ekle."))
    }
}
