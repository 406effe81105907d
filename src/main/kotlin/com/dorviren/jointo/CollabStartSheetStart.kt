/*
 * On the IO dispatcher, makes sure the project is backed by the collab store and starts a session.
 * In LIVE mode it also queues a partner link. Back in the caller's context, it clears busy, then
 * either dismisses the sheet and opens the invite UI, or shows the failure message.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun collabStartSheetStart(state: EditorState, mode: MutableState<CollabMode>, cls: MutableState<Boolean>, nick: MutableState<String>, busy: MutableState<Boolean>, onDismiss: () -> Unit, error: MutableState<String>) {
        val r = withContext(Dispatchers.IO) {
            // If ensureBacked or startSession returns null, the result becomes a failure carrying
            // a translated message, which is shown later.
            val p = Collab.store.ensureBacked(state) ?: return@withContext Result.failure(
                IllegalStateException(tr("Projeyi önce kaydet."))
            )
            val h = CollabBackend.startSession(p, mode.value, "video", cls.value)
                ?: return@withContext Result.failure(IllegalStateException(tr("Kolay Proje bağlantısı yok.")))
            if (mode.value == CollabMode.LIVE) {
                CollabLink.enqueueOrCreate(
                    ownProjectId = null,
                    partnerSessionId = h.sessionId,
                    partnerProjectName = state.name,
                    nickname = nick.value.trim().ifBlank { tr("Ortak") }
                )
            }
            Result.success(h)
        }
        // Busy is cleared for both outcomes, before the result is handled.
        busy.value = false
        r.onSuccess { onDismiss(); CollabUi.inviteOpen = true }
            .onFailure { error.value = it.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }
}
