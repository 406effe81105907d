/*
 * Revokes one invitation, then refetches the room's list. If the revoke throws, the list is not
 * fetched and that failure is returned.
 */
package com.dorviren.jointo

internal suspend fun revokeAndFetchInvitations(
    invitation: ApiInvitation,
    session: CollabSession,
): Result<List<ApiInvitation>> = runCatching {
    CollabApi.default.revokeInvitation(invitation.id)
    CollabApi.default.roomInvitations(session.code)
}
