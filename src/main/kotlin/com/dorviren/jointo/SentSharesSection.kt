/*
 * Shows the user's outgoing shares and lets each one be revoked. A produceState block fetches the
 * list on the IO dispatcher whenever rev or the private local counter changes. Each revoke
 * launches a delete on the composable's coroutine scope, and success or a 410 increments local so
 * that the list reloads. Per-share busy and error states hold the in-flight guard and the message
 * shown under that share.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The documents and projects the user shared with others ([CollabApi.sentDocShares]), with each
 * recipient's status and a revoke button ([CollabApi.deleteDocShare]). Reloads when [rev] changes
 * and after a revoke; nothing is shown while the list is empty or failed to load.
 */
@Composable
fun SentSharesSection(rev: Int) {
    val cs = MaterialTheme.colorScheme
    // This counter is bumped only to trigger a reload, because it is one of the produceState keys
    // alongside rev.
    var local by remember { mutableIntStateOf(0) }
    val sent by produceState<List<ApiDocShare>>(emptyList(), rev, local) {
        // A failed fetch keeps the current value. A failed reload therefore leaves the old list on
        // screen, and a failed first load leaves it empty.
        value = withContext(Dispatchers.IO) { runCatching { CollabApi.default.sentDocShares() } }
            .getOrDefault(value)
    }
    // Nothing below runs while the list is empty, so no scope or rows are created.
    if (sent.isEmpty()) return
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Gönderdiklerin"), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = HomeColors.ink)
        for (s in sent) {
            // Keyed by s.id, so this state is reset when a different share is composed at this
            // position.
            val busy = remember(s.id) { mutableStateOf(false) }
            val error = remember(s.id) { mutableStateOf("") }
            Column(
                Modifier.fillMaxWidth().clip(JointoShapes.md).background(cs.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A blank title falls back to a generic label.
                Text(s.title.ifBlank { tr("Paylaşılan") }, color = HomeColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${DocShares.kindLabel(s.docKind)} · ${shareSize(s.size)} · ${shortDate(s.createdAt)}",
                    color = cs.onSurfaceVariant, fontSize = 12.sp,
                )
                // Each recipient is shown as "name (status)", joined with dots, for example "Ada
                // (pending) · Can (accepted)".
                if (s.recipients.isNotEmpty()) Text(
                    s.recipients.joinToString(" · ") { "${it.name} (${it.status})" },
                    color = HomeColors.ink2, fontSize = 12.sp,
                )
                if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TonalButton(tr("Geri al")) {
                        // This ignores taps while a delete for this share is still running.
                        if (!busy.value) {
                            busy.value = true
                            error.value = ""
                            scope.launch {
                                withContext(Dispatchers.IO) { runCatching { CollabApi.default.deleteDocShare(s.id) } }
                                    // 410: already gone on the server, so the list reload is all that's left.
                                    .onSuccess { local++ }
                                    .onFailure { e ->
                                        if ((e as? CollabApiError)?.status == 410) local++
                                        else error.value = e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.")
                                    }
                                // runCatching turns every exception into a result, so this line is
                                // reached on every outcome and the button unlocks.
                                busy.value = false
                            }
                        }
                    }
                }
            }
        }
    }
}
