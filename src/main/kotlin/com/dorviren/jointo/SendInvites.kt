/*
 * Sends invitations on Dispatchers.IO, then reports the count and any failed emails through the
 * given states and reloads the sent list. runCatching wraps the work, so a thrown error ends in
 * onFailure.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendInvites(
    s: CollabSession,
    picked: SnapshotStateList<Long>,
    emails: SnapshotStateList<String>,
    busy: MutableState<Boolean>,
    info: MutableState<String>,
    error: MutableState<String>,
    sent: MutableState<List<ApiInvitation>>
) {
   val result = withContext(Dispatchers.IO) {
            runCatching {
                val uids = picked.map { d -> d }
                val alreadyHere = s.members.map { m -> m.uid }.toHashSet()
                // Users who are already members are dropped.
                val toAdd = uids.filterNot { u -> u in alreadyHere }
                // Outside this case nothing is sent and the count is zero, yet picked and emails
                // are still cleared.
                val viaApi = s.mode == CollabMode.REMOTE && FireAuth.signedIn() && toAdd.isNotEmpty()
                val failed = ArrayList<String>()
                val added = if (!viaApi) emptyList() else {
                    val r = Invitations.batch(s.roomId, toAdd, "editor", emails)
                    // An invite counts through invitedKace, or else its trimmed, lowercased email
                    // with an @ prefix; invites with neither are skipped.
                    val a = r.invites.mapNotNull { inv ->
                        inv.invitedKace
                            ?: inv.email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { "@$it" }
                    }
                    if (r.failedEmails.isNotEmpty()) {
                        failed += r.failedEmails
                    }
                    a
                }
                Pair(added, failed)
            }
        }
        // busy is cleared before the branch, so failures reset it too.
        busy.value = false
        result.fold(
            onSuccess = { stamped ->
                val (added, failed) = stamped
                info.value = trn(added.size, "1 davet gönderildi", "%d davet gönderildi")
                if (failed.isNotEmpty()) error.value = trf("Şu adreslere e-posta gönderilemedi: %s", failed.joinToString(", "))
                picked.clear()
                emails.clear()
                withContext(Dispatchers.IO) { runCatching { refreshSentInvites(s) } }.onSuccess { sent.value = it }
            },
            onFailure = { e -> error.value = e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }
        )
    
}
