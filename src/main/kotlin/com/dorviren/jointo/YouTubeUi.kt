/*
 * A Compose sheet that uploads a video file to YouTube and shows one of four states: no
 * configuration, a finished upload, signed out or signed in. The YouTube config is read once and
 * remembered. When it is missing, only a YouTube Studio link and a reveal-in-folder button appear.
 * Sign-in and upload run on the IO dispatcher inside the composition's coroutine scope. They share
 * the busy flag, which disables their buttons, and the err text, which holds the latest failure. A
 * successful upload stores its return value in result. Result is never reset here, so the
 * watch-link view then replaces the form.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.height
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.contentCopy
import com.dorviren.jointo.icons.filled.logout
import com.dorviren.jointo.icons.filled.openInBrowser
import com.dorviren.jointo.icons.filled.upload
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.launch

/** YouTube'a yükle — Google hesabını OAuth ile bağla, ardından videoyu yükle. */
@Composable
fun YouTubeSheet(file: File, defaultTitle: String, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val cfg = remember { YouTube.config() }            // null → yapılandırılmamış kalıcı durumu
    // This is a snapshot of YouTube.signedIn. It is refreshed only after a sign-in attempt
    // finishes and when the account is detached.
    var signed by remember { mutableStateOf(YouTube.signedIn) }
    // The title is capped at 100 characters both here and on every edit. For example, a
    // 130-character default keeps its first 100 characters.
    var title by remember { mutableStateOf(defaultTitle.take(100)) }
    var desc by remember { mutableStateOf(tr("Jointo ile yapıldı.")) }
    var privacy by remember { mutableStateOf(YouTube.Privacy.PRIVATE) }
    var kids by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // The upload callback writes this value from the IO thread. The progress indicator reads it
    // through a lambda, so each update redraws only the bar.
    var progress by remember { mutableFloatStateOf(0f) }
    // This holds the string uploadSaved returns. Once it is non-null, it is passed to
    // YouTube.watchUrl to build the link.
    var result by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    JSheet(tr("YouTube'a yükle"), file.name, onDismiss) {
        // The early return@JSheet skips every later branch, including the err text at the bottom.
        if (cfg == null) {
            // Yapılandırma yok: bilgi kartı ve YouTube Studio'ya yönlendirme
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF1EDFF)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("Yakında"), color = JointoPurple, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    tr("Doğrudan YouTube'a yükleme için bir Google Cloud projesi ve OAuth istemci kimliği gerekir. Kurulum adımları README'de (“YouTube'a yükleme”)."),
                    fontSize = 13.sp)
                Text(
                    tr("Şimdilik videoyu dışa aktarıp YouTube Studio'dan yükleyebilirsin."),
                    color = cs.onSurfaceVariant, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TonalButton(tr("YouTube Studio'yu aç"), Modifier.weight(1f), Icons.Default.openInBrowser) {
                    Shell.openUrl("https://studio.youtube.com")
                }
                TonalButton(tr("Klasörde göster"), Modifier.weight(1f)) { Shell.reveal(file) }
            }
            return@JSheet
        }

        // Yükleme bitti → izleme bağlantısı
        val done = result
        // Copying result into a local val lets the compiler smart-cast it to non-null. A delegated
        // var cannot be smart-cast.
        if (done != null) {
            Text(tr("Yüklendi"), color = JointoTealDeep, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(YouTube.watchUrl(done), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                GradientButton(tr("Aç"), Modifier.weight(1f), Icons.Default.openInBrowser) {
                    Shell.openUrl(YouTube.watchUrl(done))
                }
                TonalButton(tr("Bağlantıyı kopyala"), Modifier.weight(1f), Icons.Default.contentCopy) {
                    // Any clipboard exception is discarded, so on failure the button does nothing
                    // visible.
                    runCatching {
                        Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(StringSelection(YouTube.watchUrl(done)), null)
                    }
                }
            }
            return@JSheet
        }

        if (!signed) {
            // 1) Google hesabını bağla
            Text(
                tr("Önce Google hesabını bağla. Tarayıcıda Google'ın onay sayfası açılır; Jointo yalnızca video yükleme izni ister."),
                fontSize = 13.sp)
            // Setting busy disables this button until the launched coroutine finishes, which
            // prevents overlapping sign-in attempts.
            GradientButton(tr("Google hesabını bağla"), Modifier.fillMaxWidth(), enabled = !busy) {
                busy = true; err = null
                scope.launch {
                    // A failure's message (or its description) becomes the error text, and success
                    // yields null, which clears it.
                    err = withContext(Dispatchers.IO) {
                        runCatching { YouTube.signIn(cfg, open = { Shell.openUrl(it) }) }
                    }.exceptionOrNull()?.let { it.message ?: it.toString() }
                    busy = false
                    // The signed-in state is reread from YouTube rather than inferred from the
                    // absence of an error.
                    signed = YouTube.signedIn
                }
            }
        } else {
            // 2) Üst veriler + yükle
            SheetLabel(tr("Başlık")); MiniField(title, { title = it.take(100) }, Modifier.fillMaxWidth().height(42.dp))
            // The description is limited to 4900 characters on each edit, while the title is
            // limited to 100.
            SheetLabel(tr("Açıklama")); MiniField(desc, { desc = it.take(4900) }, Modifier.fillMaxWidth().height(42.dp))
            SheetLabel(tr("Görünürlük"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip is drawn per Privacy entry, and exactly one is selected because privacy
                // holds a single value.
                for (p in YouTube.Privacy.entries)
                    SmallChip(p.label, privacy == p) { privacy = p }
            }
            SwitchLine(
                tr("Çocuklar için yapıldı (YouTube kuralı)"), kids, { kids = it })
            // The bar appears only while busy. In this branch, only the upload sets busy.
            if (busy) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = JointoPurple)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Signing out happens synchronously on the UI thread. Setting signed to false
                // immediately switches the sheet back to the sign-in step.
                TonalButton(tr("Hesabı ayır"), Modifier.width(160.dp), Icons.Default.logout) {
                    YouTube.signOut(); signed = false
                }
                Spacer(Modifier.weight(1f))
                // The button is enabled only when idle and when the title has non-whitespace text.
                // A title of three spaces keeps it disabled.
                GradientButton(tr("Yükle"), Modifier.width(180.dp), Icons.Default.upload, enabled = !busy && title.isNotBlank()) {
                    // Resetting progress to 0 keeps the value left by an earlier attempt off the
                    // bar.
                    busy = true; err = null; progress = 0f
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // Meta is built from the field values read when the coroutine runs, so
                            // edits made during the upload are not sent.
                            runCatching { YouTube.uploadSaved(file, YouTube.Meta(title, desc, privacy = privacy, forKids = kids),
                                progress = { progress = it }) }
                        }.onSuccess { result = it }.onFailure { err = it.message ?: it.toString() }
                        // Busy is cleared after both success and failure, which re-enables the
                        // button so the user can retry.
                        busy = false
                    }
                }
            }
        }
        // This appears under the sign-in or upload step. The config and finished views return
        // before reaching it.
        err?.let { Text(it, color = cs.error, fontSize = 12.sp) }
    }
}
