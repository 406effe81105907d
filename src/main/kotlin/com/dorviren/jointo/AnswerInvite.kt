package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Accepts or declines one invitation, shows an error on failure, then clears the busy flag. */
suspend fun answerInvite(inv: ApiInvitation, accept: Boolean, error: MutableState<String>, busy: MutableState<Boolean>) {
    Invitations.answer(inv, accept).onFailure { e ->
        error.value = if (e is CollabApiError && e.status == 410) {
            tr("Bu davetin süresi dolmuş ya da oturum kapanmış.")
        } else {
            e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.")
        }
    }
    busy.value = false
}
