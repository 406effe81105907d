/*
 * Revokes an invitation on the IO dispatcher, then puts the room's refreshed invitation list into
 * the given state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSentAfterRevoke(
    invitation: ApiInvitation,
    session: CollabSession,
    sentState: MutableState<List<ApiInvitation>>,
) {
    // On failure the state keeps its previous list and nothing is reported.
    withContext(Dispatchers.IO) { revokeAndFetchInvitations(invitation, session) }
        .onSuccess { items ->
            sentState.value = items
        }
}
