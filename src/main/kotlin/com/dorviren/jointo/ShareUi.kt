/*
 * Provides byte-size and date formatting helpers and a bottom sheet that turns a rendered video
 * into a shareable link. The sheet keeps its title, two permission toggles, busy flag, error text,
 * resulting link and copied flag in remembered state. The create button uploads the video with a
 * thumbnail through Licensing.share and stores the returned link. A non-null link switches the
 * sheet from the form to a view with copy and share actions, and while an upload runs the button
 * and dismissal are both blocked.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.gfx.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SharePad = PaddingValues(start = 23.dp, end = 24.dp, top = 26.dp, bottom = 40.dp)

// ── formatters ─────────────────────────────────────────────────────────────────

fun shareSize(b: Long): String = when {
    // Thresholds are powers of 1024, so 1_610_612_736 bytes divides to 1.5 and prints as "1.5 GB"
    // with one decimal.
    b >= 1_073_741_824L -> fmt("%.1f GB", b / 1_073_741_824.0)
    // Anything below 1_048_576 falls to whole kilobytes. Integer division floors and coerceAtLeast
    // lifts the result to 1, so 0, 500 and 1536 bytes all read "1 KB".
    b >= 1_048_576L -> fmt("%.1f MB", b / 1_048_576.0)
    else -> fmt("%d KB", (b / 1024).coerceAtLeast(1L))
}

/**
 * Parses an ISO-8601 timestamp that carries an offset and converts it to the system zone. It then
 * formats the result with I18n.locale. If parsing throws, it falls back to the first 16 characters
 * of the input with 'T' turned into a space, so the date and minutes stay readable.
 */
fun shortDate(iso: String?): String {
    if (iso == null) return "—"
    return runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", I18n.locale))
    }.getOrDefault(iso.take(16).replace('T', ' '))
}

// ── share link sheet ───────────────────────────────────────────────────────────

@Composable
fun ShareLinkSheet(video: File, project: Project, frame: Int, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The initial title is the project name cut to 120 characters, and the user can edit it
    // afterwards.
    val title = remember { mutableStateOf(project.name.take(120)) }
    val allowComments = remember { mutableStateOf(true) }
    val allowReview = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    // Keyed on copied, so each switch to true starts a 2-second wait that resets it and restores
    // the copy icon. Setting it back to false restarts the effect, which then does nothing.
    LaunchedEffect(copied.value) {
        if (copied.value) { delay(2000); copied.value = false }
    }
    val scope = rememberCoroutineScope()

    // Sets busy and clears any old error before launching. The thumbnail is made first, and then
    // the upload runs on the IO dispatcher. A blank title falls back to the full project name. On
    // success, the returned string goes into done; on failure, the exception message or a
    // translated fallback goes into error.
    fun create() {
        busy.value = true; error.value = null
        scope.launch {
            runCatching {
                val png = thumbPng(project, frame)
                withContext(Dispatchers.IO) {
                    Licensing.share(
                        video, title.value.ifBlank { project.name }, png,
                        allowComments.value, allowReview.value,
                    )
                }
            }.onSuccess { done.value = it }
                .onFailure { error.value = it.message ?: tr("Bağlantı oluşturulamadı") }
            // Runs after both success and failure, so the button is re-enabled and dismissal is
            // unblocked either way.
            busy.value = false
        }
    }

    JSheet(tr("Bağlantı oluştur"),
        tr("Videon watchpage.example'de bir izleme sayfası olur; bağlantıyı bilen izleyebilir, yorum yazabilir."),
        {
            // Closing is blocked while an upload is running.
            if (!busy.value) onDismiss()
        },
    ) {
        // Once a link exists, this branch replaces the form for the rest of the sheet's life, and
        // nothing here clears done.
        val link = done.value
        if (link == null) {
            Field(tr("Başlık")) {
                // The decoration box draws the placeholder only when the title is empty. It must
                // still call it() so the editable text itself is drawn.
                BasicTextField(title.value, { title.value = it }, singleLine = true,
                    textStyle = TextStyle(color = cs.onSurface, fontSize = 15.sp),
                    decorationBox = {
                        if (title.value.isEmpty()) Text(tr("Videoya bir ad ver…"), color = cs.outline, fontSize = 15.sp)
                        it()
                    })
            }
            Toggle(tr("Yoruma izin ver"), tr("Kapalıyken sayfada yorum formu görünmez."), allowComments)
            Toggle(tr("Düzeltmeye (onaya) izin ver"), tr("İzleyici projeyi committen açmadan farklı notlarla onaylayabilir; son onay bir sorun bildirmez."), allowReview)
            Spacer(Modifier.height(14.dp))
            // The size comes from video.length() at composition time and is formatted by
            // shareSize.
            Text(tr("Videon watchpage.example'de bir izleme sayfası olur; bağlantıyı bilen izleyebilir \u2014 hesap gerekmez.") + " · " + shareSize(video.length()), color = cs.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(14.dp))
            // Disabled while busy so repeated taps cannot start parallel uploads.
            Button(onClick = { create() }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp)) {
                Text(tr("Bağlantı oluştur"))
            }
        } else {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cs.surfaceVariant)
                .padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(link, color = cs.onSurface, fontSize = 13.5.sp, fontFamily = FontFamily.Monospace,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Besides copying, it sets copied, which switches the icon to Done and tints it
                // with the primary colour until the effect resets it.
                IconButton(onClick = {
                    copyToClipboard("jointo", link)
                    copied.value = true
                }) {
                    Icon(if (copied.value) Icons.Default.Done else Icons.Default.ContentCopy,
                        tr("Kopyala"), tint = if (copied.value) cs.primary else cs.onSurfaceVariant, modifier = Modifier.size(18.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = { shareLink(link) }, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(12.dp)) {
                Icon(Icons.Default.Send, null, modifier = Modifier.size(17.dp)); Spacer(Modifier.width(8.dp))
                Text(tr("Bağlantıyı paylaş"))
            }
        }
        // Error text is set only by create. It stays visible until the next attempt clears it.
        error.value?.let { Spacer(Modifier.height(10.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Warning, null, tint = cs.error, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)); Text(it, color = cs.error, fontSize = 13.sp) } }
        if (busy.value) { Spacer(Modifier.height(12.dp)); Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp, color = cs.primary); Spacer(Modifier.width(10.dp)); Text(tr("Video yükleniyor…"), color = cs.onSurfaceVariant, fontSize = 13.sp) } }
    }
}
