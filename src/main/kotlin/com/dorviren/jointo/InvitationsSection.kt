/*
 * Lists pending invitations as cards under a title, each able to accept or decline through
 * answerInvite on a coroutine scope owned by this composition. Each card has its own busy and
 * error states, keyed by invitation id. These are handed to answerInvite along with the choice.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The pending collaboration invitations ([Invitations.pending]) on the shared page, each with
 * accept / decline. Refreshed once when the page opens while invitations are reachable; nothing
 * is shown while the list is empty.
 */
@Composable
fun InvitationsSection() {
    val cs = MaterialTheme.colorScheme
    val reachable = Invitations.reachable
    // Keyed on reachable, so a refresh runs on first composition and again each time reachable
    // flips back to true.
    LaunchedEffect(reachable) { if (reachable) Invitations.refresh() }
    // Returning here means the scope below is only created once there is at least one invitation
    // to show.
    if (Invitations.pending.isEmpty()) return
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Davetler"), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = HomeColors.ink)
        // The loop runs over a copy, so a change to the pending list while it runs does not
        // disturb it.
        for (inv in Invitations.pending.toList()) {
            // Keying on inv.id makes a card's state reset when a different invitation ends up at
            // the same position in the loop.
            val busy = remember(inv.id) { mutableStateOf(false) }
            val error = remember(inv.id) { mutableStateOf("") }
            // Repeat taps are dropped while busy is true. The previous error is cleared before
            // each new attempt.
            val answer = { accept: Boolean ->
                if (!busy.value) {
                    busy.value = true
                    error.value = ""
                    scope.launch { answerInvite(inv, accept, error, busy) }
                }
            }
            Column(
                Modifier.fillMaxWidth().clip(JointoShapes.md).background(cs.surface).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(Invitations.line(inv), color = HomeColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (inv.roomCode.isNotBlank()) {
                    Text(trf("Katılım kodu: %s", inv.roomCode), color = cs.onSurfaceVariant, fontSize = 12.sp)
                }
                if (error.value.isNotEmpty()) Text(error.value, color = cs.error, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GradientButton(tr("Kabul et"), enabled = !busy.value, compact = true) { answer(true) }
                    // Decline stays enabled while busy, but the busy check inside answer still
                    // ignores it until the running answer clears busy.
                    TonalButton(tr("Reddet")) { answer(false) }
                }
            }
        }
    }
}
