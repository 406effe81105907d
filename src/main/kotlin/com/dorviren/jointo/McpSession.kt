package com.dorviren.jointo

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject

/**
 * A connected MCP client session, identified by [id].
 *
 * [projectId] and [filmId] hold the session's active project and film; [client] is the
 * client's advertised name ("?" until known).
 */
class McpSession(val id: String) {
    /**
     * Each field is volatile on its own, so a reader may see a new projectId with the old filmId;
     * the two are not updated together.
     */
    @Volatile var projectId: String? = null
    @Volatile var filmId: String? = null
    @Volatile var client: String = "?"
    @Volatile var initialized: Boolean = false
    /** Enabled tool profiles. */
    @Volatile var profiles: Set<String> = McpProfiles.defaults()
    /** Outgoing notifications queued for this session. */
    val outbox = ConcurrentLinkedQueue<JSONObject>()
    /** Recent activity entries for this session. */
    val history = ArrayDeque<Triple<String, String, JSONArray>>()
    /** When non-null, the session's live notification channel. */
    @Volatile var sink: ((JSONObject) -> Unit)? = null
    /** progressToken the caller supplied. */
    @Volatile var progressToken: Any? = null
    // Last progress value reported (-1 while none) and when it was reported.
    @Volatile internal var lastProgress: Int = -1
    /**
     * Written separately from lastProgress, so a concurrent reader can briefly see one updated
     * without the other.
     */
    @Volatile internal var lastProgressAt: Long = 0L
}
