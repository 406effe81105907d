/*
 * Shows a bottom sheet that lets a signed-in user enter a title, set comment and review options,
 * and start creating a share link for the given video file. Everything is held in local remembered
 * state, and the sheet picks one of three views: the finished share with a copy action, a sign-in
 * prompt, or the form. The busy flag ties these together, because it blocks a second start,
 * disables the button and field submit, blocks dismissal and shows the progress row.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Link
import java.io.File

// Jointo Paylaş — videoyu Jointo hesabına yükleyip paylaşılabilir bağlantı
// oluşturur.

@Composable
fun ShareLinkSheet(video: File) {
    val cs = MaterialTheme.colorScheme

    // State is remembered only while the sheet is in composition, so closing and reopening it
    // starts again with an empty title and the default toggles.
    var title by remember { mutableStateOf("") }
    var comments by remember { mutableStateOf(true) }
    var review by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var share by remember { mutableStateOf<ApiShare?>(null) }
    var copied by remember { mutableStateOf(false) }

    // The field's submit action and the button both call this, and the busy check stops a second
    // start while one is already running; clearing the error hides any message left from an
    // earlier attempt.
    val create: () -> Unit = {
        if (!busy) {
            busy = true
            error = null
        }
    }

    // Dismissal is ignored while busy, so the sheet cannot be closed during an upload.
    JSheet(onDismiss = { if (!busy) JointoGlobal.shareLinkSheet = false }) {

        // The share state is copied into a local val because Kotlin cannot smart-cast a delegated
        // var, and the first branch needs the non-null value.
        val s = share
        when {
            // 3) Paylaşım hazır → bağlantı + Kopyala
            s != null -> ShareResult(s, copied, onCopy = {
                CollabUi.copy(s.url)
                copied = true
            })
            // 1) Hesap yok → giriş teklifi
            !Cloud.signedIn -> {
                Text(tr("Bağlantı oluşturmak için Jointo hesabına giriş yap (ana sayfa › sağ üstteki hesap simgesi)."), fontSize = 14.sp)
            }
            // 2) Hesap var → başlık + seçenekler + oluştur
            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SheetLabel(tr("Başlık"))
                    // The submit condition matches the button's enabled rule, so a blank title
                    // such as "  " blocks both Enter and click.
                    CollabTextField(
                        title, { title = it }, tr("Başlık"),
                        modifier = Modifier.autoFocus()
                            .onSubmit(!busy && title.isNotBlank()) { create() }
                    )
                }
                DeskToggle(tr("Yorumlara izin ver"), comments,
                    tr("İzleyenler videonun belli bir anına yorum yazabilir."),
                    { comments = it })
                DeskToggle(tr("Onay iste"), review,
                    tr("İzleyen \"Onayla\" ya da \"Değişiklik iste\" diyebilir; sana e-posta gelir."),
                    { review = it })
                // File.length() returns 0 for a missing file, so shareSize then receives zero.
                Text(trf("Video: %s", shareSize(video.length())),
                    color = cs.onSurfaceVariant, fontSize = 12.sp)
                error?.let { Text(it, color = cs.error, fontSize = 13.sp) }
                GradientButton(
                    if (busy) tr("Yükleniyor…") else tr("Bağlantı oluştur"), Modifier.fillMaxWidth(), Icons.Default.Link,
                    enabled = !busy && title.isNotBlank(), onClick = { create() }
                )
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = JointoPurple)
                        Spacer(Modifier.width(8.dp))
                        Text(tr("Video yükleniyor… Bu, bağlantına göre biraz sürebilir."),
                            fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
