/*
 * Sends invitations for the picked ids and entered emails to the session's room, returning the
 * API's pair or the failure as a Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun inviteAndList(
    session: CollabSession,
    picked: SnapshotStateList<Long>,
    emails: SnapshotStateList<String>,
): Result<Pair<List<ApiInvitation>, List<String>>> = runCatching {
    CollabApi.default.invite(session.code, picked.toList(), emails.toList())
}
