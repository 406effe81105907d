package com.dorviren.jointo

/**
 * Yanlış oda kodu denemelerini adres başına sayar ve çok deneyen adresi bir süre engeller.
 *
 * One limiter can be shared by several listeners (the LAN server and the discovery responder), so
 * guesses over UDP and WebSocket add up. Every method is thread-safe.
 */
class AttemptLimiter {
    private class Entry(var since: Long, val tried: MutableSet<String> = HashSet(), var blockedUntil: Long = 0)

    private val entries = HashMap<String, Entry>()

    /** True while [ip] is serving a block; an expired block is cleared, with its failures. */
    @Synchronized
    fun blocked(ip: String): Boolean {
        val e = entries[ip] ?: return false
        val now = System.currentTimeMillis()
        if (e.blockedUntil == 0L) return false
        if (now < e.blockedUntil) return true
        entries.remove(ip)
        return false
    }

    /**
     * Records a failed attempt from [ip]. [what] names the attempt (e.g. "ws:123456"): the same
     * wrong guess repeated, as by a guest reconnecting with a stale code, counts once. The
     * MAX_FAILS-th distinct failure in one window blocks the address for BLOCK_MS.
     */
    @Synchronized
    fun fail(ip: String, what: String) {
        val now = System.currentTimeMillis()
        prune(now)
        val e = entries.getOrPut(ip) { Entry(now) }
        if (e.blockedUntil > now) return
        // A window that ran out starts over.
        if (now - e.since > WINDOW_MS) { e.since = now; e.tried.clear() }
        e.tried += what
        if (e.tried.size >= MAX_FAILS) e.blockedUntil = now + BLOCK_MS
    }

    /** A correct attempt from [ip] clears its failures; a blocked address stays blocked. */
    @Synchronized
    fun ok(ip: String) {
        val e = entries[ip] ?: return
        if (e.blockedUntil <= System.currentTimeMillis()) entries.remove(ip)
    }

    /** Drops stale entries so a flood of one-off addresses can't grow the map without end. */
    private fun prune(now: Long) {
        if (entries.size < 1024) return
        entries.entries.removeIf { (_, e) -> e.blockedUntil <= now && now - e.since > WINDOW_MS }
    }

    private companion object {
        /** Distinct failures allowed per address within WINDOW_MS before it is blocked. */
        const val MAX_FAILS = 10
        const val WINDOW_MS = 10 * 60_000L
        /** How long a blocked address stays blocked; LanServer's 429 says Retry-After: 300. */
        const val BLOCK_MS = 5 * 60_000L
    }
}
