/*
 * Starts hosting a LAN collaboration session for the given editor state.
 */
package com.dorviren.jointo

import kotlin.Result

/**
 * Class mode is on only when dev equals "class"; the nickname comes from an environment variable,
 * with a built-in fallback when it is unset.
 */
suspend fun collabEditorHostStart(s: EditorState, dev: String): Result<CollabSession> =
    CollabSession.host(s, CollabMode.LAN, dev == "class", System.getenv("JOINTO_COLLAB_NICK") ?: "Deniz Hoca")
