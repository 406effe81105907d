/*
 * Loads the room's invitations by session code, returning any failure as a Result.
 */
package com.dorviren.jointo

internal suspend fun fetchRoomInvitations(session: CollabSession): Result<List<ApiInvitation>> =
    runCatching { CollabApi.default.roomInvitations(session.code) }
