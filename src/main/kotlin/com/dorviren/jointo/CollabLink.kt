package com.dorviren.jointo

import org.json.JSONObject

/** One live session to a room, over whatever transport implements it. */
interface CollabLink {
    /** Label identifying this link. */
    val tag: String

    /** Largest payload this link sends in one frame. */
    val maxPayload: Int get() = 262_144

    /** Removes a peer; does nothing by default. */
    fun kick(peer: String) {}

    /**
     * Returns null unless a transport overrides it.
     */
    fun remoteAddress(peer: String): String? = null

    fun send(to: String?, data: JSONObject)
    fun sendBinary(to: String?, payload: ByteArray)
    fun close()
}
