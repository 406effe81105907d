/*
 * Runs a WebSocket host on a plain ServerSocket so that guests on the local network join a room by
 * its code. The accept thread screens each socket against the attempt limiter and a
 * pending-handshake budget, then hands it to its own thread. That thread parses the HTTP upgrade,
 * checks the code, admits the peer into `conns`, and then reads frames until the peer leaves.
 * `conns` is the shared roster used by the send, kick and ping paths, and `drop` is the single
 * exit that removes a peer, closes its socket and announces the departure.
 */
package com.dorviren.jointo

import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * [CollabLink] over the local network via a direct host socket: the host itself is the
 * collaboration server, and guests reach it over WebSocket.
 *
 * The host's room code is the capability: the handshake must carry it or it gets 403, and failed
 * attempts from non-exempt addresses are reported to the [AttemptLimiter]. The wire protocol is
 * JSON text plus binary relay frames.
 */
class LanServer(
    val code: String,
    private val hostNick: String,
    private val listener: CollabLinkListener,
    port: Int = 0,
    private val maxPeers: Int = 60,
    private val guard: AttemptLimiter = AttemptLimiter(),
    private val exemptLoopback: Boolean = true,
) : CollabLink {
    override val tag = "lan"
    override val maxPayload = 4 * 1024 * 1024

    /**
     * Backlog of 50; with the default port 0 the system picks a free port, which `port` reports.
     */
    private val server = ServerSocket(port, 50)
    private val conns = ConcurrentHashMap<String, Conn>()
    @Volatile private var closed = false
    private val rnd = SecureRandom()
    // Connections still in the HTTP handshake, per address and in total.
    private val pendingIp = ConcurrentHashMap<String, Int>()
    private val pendingAll = AtomicInteger()

    val port: Int get() = server.localPort

    init {
        Thread({ acceptLoop() }, "jointo-lan-accept").apply { isDaemon = true; start() }
        // Keep-alive: ping every peer every 20 s and drop the ones whose socket fails.
        Thread({
            while (!closed) {
                try { Thread.sleep(20_000) } catch (_: Throwable) {}
                conns.values.forEach { c -> runCatching { c.io.write(0x9, ByteArray(0)) }.onFailure { drop(c) } }
            }
        }, "jointo-lan-ping").apply { isDaemon = true; start() }
    }

    /**
     * Takes the per-address slot first, inside `compute`, and the global slot second. For example,
     * the 65th concurrent handshake pushes `pendingAll` to 65 > 64, so it undoes that increment
     * itself and releases only the per-address slot.
     */
    private fun acquire(ip: String): Boolean {
        var ok = false
        pendingIp.compute(ip) { _, v ->
            val n = v ?: 0
            if (n >= MAX_PENDING_PER_IP) v else { ok = true; n + 1 }
        }
        if (!ok) return false
        if (pendingAll.incrementAndGet() > MAX_PENDING) {
            pendingAll.decrementAndGet()
            release(ip, false)
            return false
        }
        return true
    }

    private fun release(ip: String, global: Boolean = true) {
        if (global) pendingAll.decrementAndGet()
        // The key is removed when its count reaches zero, so the map holds only addresses that
        // have handshakes in flight.
        pendingIp.compute(ip) { _, v -> if (v != null && v > 1) v - 1 else null }
    }

    private fun acceptLoop() {
        while (!closed) {
            val s = try { server.accept() } catch (_: Throwable) { return }
            val ip = s.inetAddress?.hostAddress ?: ""
            val local = exemptLoopback && s.inetAddress?.isLoopbackAddress == true
            // Loopback clients, when exempt, bypass both the block check here and the failure
            // reporting in `handshake`.
            if (!local && guard.blocked(ip)) {
                runCatching {
                    s.getOutputStream().write("HTTP/1.1 429 Too Many Requests\r\nRetry-After: 300\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    s.close()
                }
                continue
            }
            if (!acquire(ip)) {
                runCatching { s.close() }
                continue
            }
            // The slots taken by `acquire` now belong to this thread, and `handshake` must release
            // them exactly once.
            Thread({ handshake(s, ip, local) }, "jointo-lan-conn").apply { isDaemon = true; start() }
        }
    }

    private fun handshake(s: Socket, ip: String, local: Boolean) {
        // `held` makes `rel` idempotent. It is called before `readLoop`, so a connected peer stops
        // counting as pending, and again in `finally` for every early exit.
        var held = true
        fun rel() {
            if (held) { held = false; release(ip) }
        }
        fun deny(status: String) {
            runCatching { s.getOutputStream().write("HTTP/1.1 $status\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
            runCatching { s.close() }
        }
        try {
            s.tcpNoDelay = true
            val ins = s.getInputStream()
            val head = java.io.ByteArrayOutputStream()
            val deadline = System.nanoTime() + HANDSHAKE_MS * 1_000_000L
            // Read byte-by-byte until the blank line — never a buffered reader, because every byte
            // past the headers after a socket upgrade is WebSocket payload, not text to discard.
            while (true) {
                // The deadline covers the whole header, not each byte. A client that sends one
                // byte every 9 s still hits the 10 s limit on its second byte.
                val left = ((deadline - System.nanoTime()) / 1_000_000).toInt()
                if (left <= 0) { s.close(); return }
                s.soTimeout = left
                val b = ins.read()
                if (b < 0) { s.close(); return }
                head.write(b)
                val a = head.toByteArray()
                // Stops on CR LF CR LF. `toByteArray` copies the buffer on every byte, which the
                // 16 KiB cap below keeps bounded.
                if (a.size >= 4 && a[a.size - 4] == 13.toByte() && a[a.size - 3] == 10.toByte()
                    && a[a.size - 2] == 13.toByte() && a[a.size - 1] == 10.toByte()) break
                if (a.size > 16 * 1024) { s.close(); return }
            }
            val lines = head.toString("UTF-8").split("\r\n")
            val target = lines.first().split(" ").getOrNull(1) ?: "/"
            // Header names are lower-cased, lines without a colon after the first character are
            // skipped, and a repeated header keeps its last value.
            val hdr = lines.drop(1).mapNotNull { l -> l.indexOf(':').takeIf { it > 0 }?.let { l.substring(0, it).trim().lowercase() to l.substring(it + 1).trim() } }.toMap()
            // Parameters without '=' are ignored, and a repeated parameter keeps its last value.
            val query = target.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val key = hdr["sec-websocket-key"]
            if (key == null || hdr["upgrade"]?.lowercase() != "websocket") return deny("426 Upgrade Required")
            if (!LanGuard.codeMatches(query["code"], code)) {
                // Only non-exempt failures are reported, tagged with the code that was tried.
                if (!local) guard.fail(ip, "ws:" + query["code"].orEmpty())
                return deny("403 Forbidden")
            }
            if (!local) guard.ok(ip)
            // This early check avoids upgrading when the room is full. It is repeated under the
            // lock below because other handshake threads may admit peers in between.
            if (conns.size >= maxPeers) return deny("503 Service Unavailable")
            val nick = query["nick"].orEmpty().trim().take(40).ifEmpty { "?" }
            s.getOutputStream().write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: ${WsFrames.accept(key)}\r\n\r\n").toByteArray())
            s.getOutputStream().flush()
            s.soTimeout = 0   // reads block; liveness comes from the ping loop, not read timeouts
            // Peer ids are "L" followed by 11 characters drawn from a 62-symbol alphabet.
            val id = "L" + CharArray(11) { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"[rnd.nextInt(62)] }.concatToString()
            val c = Conn(id, nick, WsFrames(s), s)
            // Snapshot the roster before admitting the new peer, so it isn't listed to itself.
            // The capacity check and the admission happen together under one lock.
            val others = synchronized(conns) {
                // Only handshake threads take this lock, so it serializes admissions against each
                // other while `drop` and `close` change the map without it.
                if (conns.size >= maxPeers) null else ArrayList(conns.values).also { conns[id] = c }
            }
            if (others == null) { s.close(); return }
            val welcome = JSONObject().put("t", "welcome").put("peer", id).put("role", "guest")
                .put("room", code).put("host", true).put("peers", JSONArray()
                    .put(JSONObject().put("peer", "host").put("nick", hostNick).put("role", "host"))
                    .also { arr -> others.forEach { arr.put(JSONObject().put("peer", it.id).put("nick", it.nick).put("role", "guest")) } })
                .put("limits", JSONObject().put("max_payload", maxPayload).put("max_peers", maxPeers))
            // The welcome goes out before the peer-join broadcast and the listener callback, so
            // the new peer already has the roster when traffic about it begins.
            c.io.write(0x1, welcome.toString().toByteArray())
            val join = JSONObject().put("t", "peer-join").put("peer", id).put("nick", nick).put("role", "guest").toString().toByteArray()
            others.forEach { o -> runCatching { o.io.write(0x1, join) } }
            listener.onPeerJoin(id, nick, "guest")
            rel()
            readLoop(c)
        } catch (_: Exception) {
            runCatching { s.close() }
        } finally {
            rel()
        }
    }

    private fun readLoop(c: Conn) {
        try {
            while (!closed) {
                // The limit allows 1024 bytes beyond `maxPayload` for the JSON or relay envelope.
                // A null read ends the loop the same way a close frame does.
                val (op, p) = c.io.read(maxPayload + 1024) ?: break
                when (op) {
                    0x1 -> {
                        // Text that is not JSON is skipped. Of JSON messages, only type "msg"
                        // reaches the listener, and only its `data` object.
                        val o = try { JSONObject(String(p)) } catch (_: Throwable) { null } ?: continue
                        if (o.optString("t") == "msg") o.optJSONObject("data")?.let { listener.onMessage(c.id, it) }
                    }
                    // Frames that `RelayFrames.unframe` rejects are dropped silently, and only the
                    // second part of the pair is delivered.
                    0x2 -> RelayFrames.unframe(p)?.let { listener.onBinary(c.id, it.second) }
                    0x8 -> break
                }
            }
        } catch (_: Exception) {}
        // Every exit from the loop, including exceptions, ends in `drop`.
        drop(c)
    }

    private fun drop(c: Conn) {
        // `remove` returns null once a peer is gone, so concurrent drops from the ping, send and
        // read paths announce the departure only once.
        if (conns.remove(c.id) == null) return
        runCatching { c.sock.close() }
        // During shutdown the socket is still closed, but no peer-leave is broadcast and the
        // listener is not told.
        if (closed) return
        val gone = JSONObject().put("t", "peer-leave").put("peer", c.id).toString().toByteArray()
        conns.values.forEach { o -> runCatching { o.io.write(0x1, gone) } }
        listener.onPeerLeave(c.id)
    }

    /**
     * null or "*" means every peer. An unknown id yields an empty list. The peers are copied in one
     * step, so a peer leaving meanwhile can't break the copy.
     */
    private fun targets(to: String?) = if (to == null || to == "*") ArrayList(conns.values) else listOfNotNull(conns[to])

    /**
     * The payload is wrapped as a "msg" from "host". Any peer whose write fails is dropped on the
     * spot.
     */
    override fun send(to: String?, data: JSONObject) {
        val b = JSONObject().put("t", "msg").put("from", "host").put("data", data).toString().toByteArray()
        targets(to).forEach { c -> runCatching { c.io.write(0x1, b) }.onFailure { drop(c) } }
    }

    override fun sendBinary(to: String?, payload: ByteArray) {
        // The frame is built once and written to every target.
        val b = RelayFrames.frame("host", payload)
        targets(to).forEach { c -> runCatching { c.io.write(0x2, b) }.onFailure { drop(c) } }
    }

    override fun kick(peer: String) {
        // The peer is closed with code 4012 before `drop`, so it receives the reason before its
        // socket goes away.
        conns[peer]?.let { it.io.close(4012, "kicked"); drop(it) }
    }

    override fun remoteAddress(peer: String): String? = conns[peer]?.sock?.inetAddress?.hostAddress

    override fun close() {
        if (closed) return
        closed = true
        runCatching { server.close() }
        // Close code 1001 is sent to each peer. Clearing the map afterwards makes the read loops'
        // later `drop` calls return early, with no leave events.
        conns.values.forEach { c -> c.io.close(1001, "shutdown") }
        conns.clear()
    }

    val peerCount: Int get() = conns.size

    /**
     * Holds a peer's id, nickname, frame codec and raw socket, the socket being used by `drop` and
     * `remoteAddress`.
     */
    private class Conn(val id: String, val nick: String, val io: WsFrames, val sock: Socket)

    private companion object {
        /**
         * The handshake window is 10 s. At most 64 connections may be in the handshake at once,
         * and at most 8 from one address.
         */
        const val HANDSHAKE_MS = 10_000L
        const val MAX_PENDING = 64
        const val MAX_PENDING_PER_IP = 8
    }
}
