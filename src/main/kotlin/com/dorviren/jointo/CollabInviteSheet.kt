/*
 * Shows the join details of a hosted live session and lets the host answer join requests and send
 * e-mail invitations. It also opens that sheet by itself whenever a new join request arrives.
 * CollabInviteSheet redraws from Collab.session each time it composes, and shows CollabEmailInvite
 * only when the user is the host and the session is reachable over the internet. CollabEmailInvite
 * parses the typed addresses and passes them to inviteAndList on the IO dispatcher.
 * CollabJoinRequestWatch compares the number of pending requests with the last count it saw, and
 * sets CollabUi.inviteOpen when that number grows.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Studio › "Davet et…" of a hosted session: the 6-digit code, where guests reach it (same network,
 * internet), the join requests waiting for the host's approval and, over the internet, invitations
 * by e-mail.
 */
@Composable
fun CollabInviteSheet(onDismiss: () -> Unit) {
    // With no session, onDismiss is called during composition and nothing is drawn, so the sheet
    // closes itself once the session is gone.
    val s = Collab.session ?: run { onDismiss(); return }
    val cs = MaterialTheme.colorScheme
    // Remembered for the sheet's lifetime. A successful copy keeps the "copied" label until the
    // sheet closes, and a failed copy sets it back to false.
    val copied = remember { mutableStateOf(false) }
    JSheet(tr("Davet et"),
        if (s.cls.on) tr("Öğrenciler Jointo'da Katıl'a basıp bu kodu yazsın.") else tr("Katılacak kişi Jointo'da Katıl'a basıp bu kodu yazsın."),
        onDismiss) {
        SheetLabel(tr("Katılım kodu"))
        // Splits the code into groups of three, so "123456" is shown as "123 456".
        Text(s.code.chunked(3).joinToString(" "), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
        TonalButton(if (copied.value) tr("Kopyalandı") else tr("Kodu kopyala")) { copied.value = CollabUi.copy(s.code).isSuccess }
        // The same-network line appears only when lanPort is above zero. Each host address is
        // paired with that one port, so two hosts read "a:port, b:port".
        if (s.lanPort > 0) Text(trf("Aynı ağ: %s", s.lanHosts.joinToString { "$it:${s.lanPort}" }), fontSize = 12.sp)
        Text(if (s.remote) tr("İnternet: açık") else tr("İnternet: kapalı (yalnızca aynı ağ)"), fontSize = 12.sp)
        s.notice?.let { Text(it, color = cs.onSurfaceVariant, fontSize = 12.sp) }
        if (s.joinRequests.isNotEmpty()) {
            SheetLabel(tr("Katılanları onayla"))
            s.joinRequests.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(trf("%s katılmak istiyor", r.nick), Modifier.weight(1f), fontSize = 13.sp)
                    // Both buttons act on the request's uid. The row disappears once joinRequests
                    // no longer holds that request.
                    TonalButton(tr("Kabul et")) { s.admit(r.uid) }
                    TonalButton(tr("Reddet")) { s.deny(r.uid) }
                }
            }
            // The bulk button appears only with two or more waiting requests; a single request
            // uses its own row.
            if (s.joinRequests.size > 1) TonalButton(tr("Hepsini kabul et")) { s.admitAll() }
        }
        // members includes the host, so 3 members reads as "2 people joined". A size of 0 or 1
        // shows the empty hint.
        Text(if (s.members.size <= 1) tr("Henüz kimse katılmadı. Davet et'e basıp kodu paylaş.")
            else trf("%d kişi katıldı", s.members.size - 1), color = cs.onSurfaceVariant, fontSize = 12.sp)
        if (s.isHost && s.remote) CollabEmailInvite(s)
    }
}

/**
 * "Kişileri davet et" of a session reachable over the internet: the addresses typed in the field
 * go out through [inviteAndList]; an address with a Jointo account gets the invitation in the app.
 */
@Composable
private fun CollabEmailInvite(s: CollabSession) {
    val cs = MaterialTheme.colorScheme
    val picked = remember { mutableStateListOf<Long>() }
    val emails = remember { mutableStateListOf<String>() }
    val typed = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SheetLabel(tr("Kişileri davet et"))
    // A signed-out user sees only the sign-in hint: the return skips the field and the send
    // button.
    if (!Cloud.signedIn) { Text(tr("İnternet üzerinden davet için hesabına giriş yap."), color = cs.onSurfaceVariant, fontSize = 12.sp); return }
    MiniField(typed.value, { typed.value = it }, Modifier.fillMaxWidth(), label = tr("E-postayla davet et: ornek@eposta.com"))
    if (info.value.isNotEmpty()) Text(info.value, fontSize = 12.sp)
    if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 12.sp)
    TonalButton(tr("Davet gönder")) {
        // Taps while a send is running are ignored, so one batch of invitations is never started
        // twice.
        if (busy.value) return@TonalButton
        // Addresses are taken from the field, split on commas, spaces and semicolons.
        emails.clear(); emails += typed.value.split(',', ';', ' ', '\n').map { it.trim() }.filter { '@' in it }
        if (emails.isEmpty()) { error.value = tr("Davet etmek için en az bir öğrenci ya da e-posta seç."); return@TonalButton }
        // Earlier results are cleared before the new send, so old messages never mix with the new
        // outcome.
        busy.value = true; info.value = ""; error.value = ""
        scope.launch {
            // Runs the network call off the UI thread. Its Result carries the sent and failed
            // address lists.
            withContext(Dispatchers.IO) { inviteAndList(s, picked, emails) }
                .onSuccess { (sent, failed) ->
                    info.value = trn(sent.size, "1 davet gönderildi", "%d davet gönderildi")
                    if (failed.isNotEmpty()) error.value = trf("Şu adreslere e-posta gönderilemedi: %s", failed.joinToString(", "))
                    // The field is cleared on any successful call, even when some addresses
                    // failed; those addresses are listed in the error text.
                    typed.value = ""
                }
                .onFailure { error.value = msg(it) }
            // Reset after success and after failure alike, so the button works again either way.
            busy.value = false
        }
    }
}

/**
 * Opens the Invite sheet when a join request arrives at a hosted session, wherever the host is in
 * the studio; the request waits there for an answer ([CollabCore.JOIN_TIMEOUT_MS]).
 */
@Composable
fun CollabJoinRequestWatch() {
    // Only the host watches for requests; a guest or no session returns without composing
    // anything.
    val s = Collab.session?.takeIf { it.isHost } ?: return
    val n = s.joinRequests.size
    // Keyed to the session, so a new session starts counting from 0 again.
    var seen by remember(s) { mutableIntStateOf(0) }
    LaunchedEffect(s, n) {
        // The sheet opens only when the count grows: going from 1 to 2 opens it, while going from
        // 2 to 1 after an admit just records 1.
        if (n > seen) CollabUi.inviteOpen = true
        seen = n
    }
}
