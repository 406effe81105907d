package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Collaboration invitations for this user: while invitations are reachable ([Invitations.reachable])
 * the pending list is refreshed every 30 seconds; a new invitation comes up as a popup
 * ([Invitations.popup]) to accept or decline. Accepting opens the join sheet with the room's code.
 */
@Composable
fun InvitationHost() {
    val reachable = Invitations.reachable
    LaunchedEffect(reachable) {
        while (reachable) {
            Invitations.refresh()
            delay(30_000L)
        }
    }
    val inv = Invitations.popup ?: return
    val busy = remember(inv.id) { mutableStateOf(false) }
    val error = remember(inv.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val answer = { accept: Boolean ->
        if (!busy.value) {
            busy.value = true
            error.value = ""
            scope.launch { answerInvite(inv, accept, error, busy) }
        }
    }
    // "Later" only hides the popup; the invitation stays in the pending list and the notices.
    JSheet(tr("Ortak çalışma daveti"), Invitations.line(inv), onDismiss = { Invitations.popup = null }) {
        if (inv.roomCode.isNotBlank()) {
            Text(trf("Katılım kodu: %s", inv.roomCode), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            GradientButton(tr("Kabul et"), enabled = !busy.value, compact = true) { answer(true) }
            TonalButton(tr("Reddet")) { answer(false) }
            TonalButton(tr("Sonra")) { Invitations.popup = null }
        }
    }
}
