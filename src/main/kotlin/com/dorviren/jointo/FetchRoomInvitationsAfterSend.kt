/*
 * Fetches the room's invitations by session code, catching any failure into a Result.
 */
package com.dorviren.jointo

internal suspend fun fetchRoomInvitationsAfterSend(session: CollabSession): Result<List<ApiInvitation>> =
    runCatching { CollabApi.default.roomInvitations(session.code) }
