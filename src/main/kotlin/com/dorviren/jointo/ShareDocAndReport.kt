/*
 * Packs a share target into a temporary file and sends it through the collaboration API off the
 * main thread, then reports the outcome into Compose state: it clears the busy flag and sets
 * either a recipient-count message plus any failed e-mail addresses, or an error text.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareDocAndReport(
    t: ShareTarget,
    picked: SnapshotStateList<Long>,
    emails: SnapshotStateList<String>,
    noteState: MutableState<String>,
    busy: MutableState<Boolean>,
    done: MutableState<String>,
    error: MutableState<String>,
) {
    // Exceptions from packing or sending become a Result, so the state updates below run on the
    // caller's context in both cases.
    val r = withContext(Dispatchers.IO) {
        runCatching {
            val f = t.pack()
            // The packed file is temporary and removed whether or not sharing succeeds.
            try {
                CollabApi.default.shareDoc(
                    f, t.title, t.kind,
                    noteState.value, picked.toList(), emails.toList(),
                )
            } finally {
                f.delete()
            }
        }
    }
    // This is cleared before either outcome is reported.
    busy.value = false
    // A partly failed e-mail delivery still counts as success.
    r.onSuccess { (s, failed) ->
        done.value = trn(s.recipients.size, "1 kişiyle paylaşıldı", "%d kişiyle paylaşıldı")
        if (failed.isNotEmpty()) error.value = trf("Şu adreslere e-posta gönderilemedi: %s", failed.joinToString(", "))
    }
    // If the exception has no message, the generic text is shown.
    r.onFailure { e -> error.value = e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }
                    }
