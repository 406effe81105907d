/*
 * Converts relay traffic between wire form and calls. dispatch parses JSON text frames and
 * forwards each known type to a CollabLinkListener. frame and unframe build and split the binary
 * layout, and they match for ASCII ids of 1 to 255 bytes.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Frame codec for the relay protocol.
 *  Text frames are JSON; binary frames are `[u8 idLen][ascii id][payload]`. */
object RelayFrames {
    // ---- relay → client ----
    /** Route one incoming text frame to the listener; unknown `t` is ignored. */
    fun dispatch(text: String, l: CollabLinkListener) {
        // Text that is not valid JSON is dropped without raising an error.
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (m.optString("t")) {
            "welcome" -> {
                // Peer entries that are not objects are skipped, and missing fields become empty
                // strings.
                val peers = buildList {
                    val a = m.optJSONArray("peers")
                    if (a != null) for (i in 0 until a.length()) {
                        val p = a.optJSONObject(i) ?: continue
                        add(Triple(p.optString("peer"), p.optString("nick"), p.optString("role")))
                    }
                }
                // A missing host flag counts as true.
                l.onOpen(m.optString("peer"), m.optBoolean("host", true), peers)
            }
            "peer-join" -> l.onPeerJoin(m.optString("peer"), m.optString("nick"), m.optString("role"))
            "peer-leave" -> l.onPeerLeave(m.optString("peer"))
            "host-left" -> l.onHostLeft(m.optLong("grace_ms", 60_000))
            "host-back" -> l.onHostBack()
            "msg" -> m.optJSONObject("data")?.let { l.onMessage(m.optString("from"), it) }
            "error" -> l.onError(m.optString("code"))
        }
    }

    // ---- binary ----
    fun frame(target: String, payload: ByteArray): ByteArray {
        val id = target.toByteArray(Charsets.US_ASCII)
        // The length must fit in one byte, so an empty id or one over 255 bytes throws. For
        // example, id "ab" with a 3-byte payload gives 6 bytes: [2,'a','b',p0,p1,p2].
        require(id.size in 1..255)
        val out = ByteArray(1 + id.size + payload.size)
        out[0] = id.size.toByte()
        id.copyInto(out, 1)
        payload.copyInto(out, 1 + id.size)
        return out
    }

    fun unframe(b: ByteArray): Pair<String, ByteArray>? {
        if (b.isEmpty()) return null
        // Masking reads the length as unsigned, so a stored byte of -1 means 255.
        val n = b[0].toInt() and 0xFF
        // A zero length or a buffer shorter than its declared id gives null, while an empty
        // payload is accepted.
        if (n == 0 || b.size < 1 + n) return null
        val from = String(b, 1, n, Charsets.US_ASCII)
        return from to b.copyOfRange(1 + n, b.size)
    }
}
