/*
 * Compose screens for web share links. ShareLinkSheet keeps a draft title and two toggles in local
 * state. ShareResult shows a finished link with a copy button and a QR code. SharedPage loads the
 * user's shares through Collab.listShares() inside produceState keyed on a rev counter, and any
 * card that reports a change bumps rev so the list is fetched again. Each ShareCard keeps its own
 * copy of its share and swaps it for whatever updateShare or shareComments return.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Groups
import java.io.File
import kotlinx.coroutines.launch

// --- Paylaşım bağlantısı kaydet ---
@Composable
fun ShareLinkSheet(video: File, project: Project, frame: Int, onDismiss: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var comments by remember { mutableStateOf(true) }
    var review by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // take(120) caps the title, so pasting 150 characters keeps only the first 120.
        SheetSection("Başlık") { LabeledField(title, "Paylaşım başlığı", maxLines = 2, onChange = { title = it.take(120) }) }
        SheetSection("Yorumlar") {
            ToggleRow("Herkes yorum yapabilsin", comments, onChange = { comments = it })
        }
        SheetSection("Gizlilik & moderasyon") {
            // This flag is held apart from the comments toggle, so both can be on or off in any
            // mix.
            ToggleRow("Yorumları incele (onaylı gösterim)", review, onChange = { review = it }, desc = "Rastgele mesajlar devre dışı kalır; her yorum içerik denetiminden geçer")
        }
    }
}

@Composable
private fun ShareResult(s: ApiShare, copied: Boolean, onCopy: () -> Unit) {
    SheetSection("Bağlantı") {
        Row(MatterFillMax, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the URL only the width left after the button, and it is cut to one
            // line with an ellipsis so the copy button stays visible.
            Text(s.url, style = MatterTypo.LabelSmall.copy(fontFamily = FontFamily.Monospace), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Button(onClick = onCopy, colors = ButtonDefaults.buttonColors(containerColor = MatterColors.SurfaceVariant, contentColor = MatterColors.OnSurfaceVariant), shape = MatterRadius.small,
                contentPadding = PaddingValues(12.dp, 6.dp)) { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(14.dp))
                // The caller owns the copied flag, so this label changes only when the caller
                // flips it.
                Spacer(Modifier.width(4.dp)); Text(if (copied) tr("Kopyalandı") else tr("Kopyala")) }
        }
    }
    Column(MatterFillMax, horizontalAlignment = Alignment.CenterHorizontally) { QrCanvas(s.url, 168.dp) }
}

// --- Web ile paylaşılanlar ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SharedPage(acts: HomeActions) {
    val signed = Collab.signedIn
    var rev by remember { mutableIntStateOf(0) }
    // produceState starts at null, which shows the spinner, then holds the Result. Changing rev,
    // for example from 0 to 1, relaunches listShares. The old value stays on screen until the new
    // one arrives, so a refresh does not bring the spinner back.
    val data by produceState<Result<Pair<List<ApiShare>, ShareLimits>>?>(null, rev) { value = Collab.listShares() }

    Column(MatterFillMax, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHead(tr("Web ile paylaşılanlar")) {
            TonalButton(tr("Oturuma katıl"), icon = Icons.Default.Groups, onClick = { Collab.setJoinOpen(true) })
            if (signed) TonalButton(tr("Yenile"), icon = Icons.Default.Refresh, onClick = { rev++ })
        }
        // Copying the delegated value into a local val lets the null and failure checks smart-cast
        // it.
        val result = data
        when {
            result == null -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            // When the exception has no message, a generic text is shown instead.
            result.isFailure -> Text(result.exceptionOrNull()?.message ?: tr("Yüklenemedi"), style = MatterTypo.LabelLarge.copy(color = MatterColors.Error))
            else -> {
                // Only the list half of the pair is used here; ShareLimits is ignored.
                val list = result.getOrNull()?.first.orEmpty()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // key(share.url) ties each card's remembered state to its URL. When a share is
                    // deleted and the list reloads, the other cards keep their own state and do
                    // not take on a neighbour's.
                    list.forEach { share -> key(share.url) { ShareCard(share, onChanged = { rev++ }, toast = acts.toast) } }
                }
            }
        }
    }
}

// --- Paylaşım kartı ---
@Composable
private fun ShareCard(s0: ApiShare, onChanged: () -> Unit, toast: (String) -> Unit) {
    // The card copies s0 only once. A reload that returns the same URL keeps this copy and does
    // not pick up the new s0.
    var s by remember { mutableStateOf(s0) }
    var qr by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    // The thumbnail reloads whenever the URL changes. It stays null until it is loaded, and while
    // it is null the image is simply left out.
    val thumb by produceState<ImageBitmap?>(null, s.url) { value = CollabUi.loadThumb(s.url) }
    val scope = rememberCoroutineScope()

    Card(Modifier.width(320.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            thumb?.let { Image(it, null, Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop) }
            Text(s.title, style = MatterTypo.LabelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TonalButton(tr("Kopyala"), icon = Icons.Default.ContentCopy, onClick = {
                    CollabUi.copy(s.url)
                    toast(tr("Bağlantı kopyalandı"))
                })
                TonalButton("QR", onClick = { qr = !qr })
                // The first press only asks for confirmation; the second one deletes.
                TonalButton(tr("Sil"), icon = Icons.Default.Delete, onClick = {
                    if (!askDelete) {
                        askDelete = true
                    } else {
                        // On the second press the share is deleted. onChanged then raises the
                        // parent's rev, the list is fetched again, and this card disappears.
                        scope.launch {
                            Collab.deleteShare(s)
                                .onSuccess { onChanged() }
                                .onFailure { toast(it.message ?: "") }
                        }
                    }
                })
            }
            if (qr) QrCanvas(s.url, 168.dp)
            Column {
                // The switch does not flip right away. s changes only when updateShare succeeds
                // and returns the updated share, so after a failure the toggle keeps its old value
                // and a toast shows the error.
                ToggleRow(tr("Yorumlar"), s.commentsOpen, onChange = { v ->
                    scope.launch { Collab.updateShare(s, commentsOpen = v).onSuccess { s = it }.onFailure { toast(it.message ?: "") } }
                })
                ToggleRow(tr("İnceleme"), s.review, onChange = { v ->
                    scope.launch { Collab.updateShare(s, review = v).onSuccess { s = it }.onFailure { toast(it.message ?: "") } }
                })
            }
            // Comments are fetched only when the panel opens and the local list is empty. A share
            // that has no comments therefore fetches again on every open.
            TextButton(onClick = {
                showComments = !showComments
                if (showComments && s.comments.isEmpty()) {
                    // copy(comments = it) replaces only the comments and keeps the card's other
                    // fields as they are.
                    scope.launch { Collab.shareComments(s).onSuccess { s = s.copy(comments = it) }.onFailure { toast(it.message ?: "") } }
                }
            }) { Text(tr("Yorumlar")) }
        }
    }
}
