// Stand-in for the program's cloud server: the live collaboration relay. A small WebSocket server
// on its own 127.0.0.1 port (the JDK's HttpServer cannot upgrade a connection) that admits a
// connection with a ticket from /rooms, then passes JSON text messages ({t:"msg", to, data}) and
// binary frames ([idLen][id][payload]) between the host and the guests of one room, announcing
// peers joining and leaving and the host leaving and coming back.
package stubs.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Relay(private val stub: CloudStub) {
    private var server: ServerSocket? = null
    @Volatile private var stopped = false
    /** room code → peer id → connection. */
    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, Conn>>()

    private class Conn(val peer: String, val nick: String, val role: String, val sock: Socket) {
        private val out: OutputStream = sock.getOutputStream()
        val input: InputStream = sock.getInputStream()

        /** Server frames go unmasked. */
        @Synchronized fun write(op: Int, p: ByteArray) {
            val h = ByteArrayOutputStream()
            h.write(0x80 or op)
            when {
                p.size < 126 -> h.write(p.size)
                p.size < 65536 -> { h.write(126); h.write(p.size ushr 8); h.write(p.size and 0xFF) }
                else -> { h.write(127); for (i in 7 downTo 0) h.write(((p.size.toLong() ushr (8 * i)) and 0xFF).toInt()) }
            }
            out.write(h.toByteArray()); out.write(p); out.flush()
        }

        fun text(o: JSONObject) = runCatching { write(0x1, o.toString().toByteArray()) }
        fun close(code: Int, reason: String) {
            runCatching { write(0x8, byteArrayOf((code ushr 8).toByte(), code.toByte()) + reason.toByteArray()) }
            runCatching { sock.close() }
        }
    }

    val port: Int get() = server?.localPort ?: 0

    fun url(code: String) = "ws://127.0.0.1:$port/relay/$code"

    fun count(code: String) = rooms[code]?.size ?: 0

    fun start() {
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = s
        Thread({
            while (!stopped) {
                val sock = try { s.accept() } catch (_: IOException) { break }
                Thread({ serve(sock) }, "stub-relay").apply { isDaemon = true; start() }
            }
        }, "stub-relay-accept").apply { isDaemon = true; start() }
    }

    fun stop() {
        stopped = true
        runCatching { server?.close() }
        rooms.values.forEach { m -> m.values.forEach { it.close(1001, "shutdown") } }
        rooms.clear()
    }

    fun closeRoom(code: String) {
        rooms.remove(code)?.values?.forEach { it.close(4000, "room_closed") }
    }

    private fun deny(sock: Socket, status: String) {
        runCatching { sock.getOutputStream().write("HTTP/1.1 $status\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
        runCatching { sock.close() }
    }

    private fun serve(sock: Socket) {
        try {
            sock.soTimeout = 10_000
            val ins = sock.getInputStream()
            val head = ByteArrayOutputStream()
            while (true) {
                val b = ins.read(); if (b < 0) return
                head.write(b)
                val a = head.toByteArray()
                if (a.size >= 4 && String(a, a.size - 4, 4) == "\r\n\r\n") break
                if (a.size > 16384) return deny(sock, "431 Request Header Fields Too Large")
            }
            val lines = head.toString(Charsets.UTF_8).split("\r\n")
            val target = lines.first().split(" ").getOrNull(1) ?: "/"
            val hdr = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val code = target.substringBefore('?').removePrefix("/relay/")
            val q = target.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val key = hdr["sec-websocket-key"]
            // Only the key and the Upgrade header are checked. RFC 6455 also requires
            // Sec-WebSocket-Version 13 and a Connection header that contains Upgrade, and this
            // stub does not look at either.
            if (key == null || hdr["upgrade"]?.lowercase() != "websocket") return deny(sock, "426 Upgrade Required")
            val t = synchronized(stub.db) { stub.db.tickets[q["ticket"] ?: ""]?.let { JSONObject(it.toString()) } }
            if (t == null || t.optString("code") != code) return deny(sock, "403 Forbidden")
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            sock.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            sock.soTimeout = 0
            val c = Conn(t.optString("peer_id"), t.optString("nickname"), t.optString("role"), sock)
            admit(code, c)
            try { readLoop(code, c) } finally { leave(code, c) }
        } catch (_: Exception) {
            runCatching { sock.close() }
        }
    }

    private fun admit(code: String, c: Conn) {
        val room = rooms.computeIfAbsent(code) { ConcurrentHashMap() }
        // A reconnect under the same peer id replaces the old connection.
        room.put(c.peer, c)?.close(4001, "replaced")
        val others = room.values.filter { it !== c }
        val hostOnline = room.containsKey("host")
        c.text(JSONObject().put("t", "welcome").put("peer", c.peer).put("role", c.role).put("room", code)
            .put("host", hostOnline)
            .put("peers", JSONArray(others.map { JSONObject().put("peer", it.peer).put("nick", it.nick).put("role", it.role) }))
            .put("limits", JSONObject().put("max_payload", MAX_PAYLOAD).put("max_peers", RoomApi.MAX)))
        val join = JSONObject().put("t", "peer-join").put("peer", c.peer).put("nick", c.nick).put("role", c.role)
        others.forEach { it.text(join) }
        if (c.peer == "host") others.forEach { it.text(JSONObject().put("t", "host-back")) }
    }

    private fun leave(code: String, c: Conn) {
        runCatching { c.sock.close() }
        val room = rooms[code] ?: return
        if (!room.remove(c.peer, c)) return
        room.values.forEach { it.text(JSONObject().put("t", "peer-leave").put("peer", c.peer)) }
        if (c.peer == "host") room.values.forEach { it.text(JSONObject().put("t", "host-left").put("grace_ms", 60_000)) }
        if (room.isEmpty()) rooms.remove(code, room)
    }

    private fun targets(code: String, from: Conn, to: String): List<Conn> {
        val room = rooms[code] ?: return emptyList()
        return if (to == "*") room.values.filter { it !== from } else listOfNotNull(room[to])
    }

    private fun readLoop(code: String, c: Conn) {
        val msg = ByteArrayOutputStream()
        var msgOp = 0
        while (!stopped) {
            val b0 = c.input.read(); if (b0 < 0) return
            val b1 = c.input.read(); if (b1 < 0) return
            val fin = b0 and 0x80 != 0
            val op = b0 and 0x0F
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = ((c.input.read() shl 8) or c.input.read()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or c.input.read().toLong() } }
            if (len > MAX_PAYLOAD + 1024) { c.close(1009, "too big"); return }
            // Frames without a mask are read as they are. RFC 6455 requires a server to close the
            // connection when a client frame is unmasked.
            val mask = if (b1 and 0x80 != 0) c.input.readNBytes(4) else null
            val p = c.input.readNBytes(len.toInt())
            if (p.size < len) return
            if (mask != null) for (i in p.indices) p[i] = (p[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Here, a close or ping frame is handled even when it is fragmented or longer than 125
            // bytes. Any other opcode is taken as message data, including reserved ones and a
            // continuation with no message begun. RFC 6455 requires the connection to be failed in
            // all of these cases.
            when (op) {
                0x8 -> { runCatching { c.write(0x8, p.copyOf(minOf(p.size, 2))) }; return }
                0x9 -> c.write(0xA, p)
                0xA -> {}
                else -> {
                    if (op != 0x0) { msg.reset(); msgOp = op }
                    msg.write(p)
                    if (fin) { deliver(code, c, msgOp, msg.toByteArray()); msg.reset() }
                }
            }
        }
    }

    private fun deliver(code: String, c: Conn, op: Int, p: ByteArray) {
        if (op == 0x1) {
            // Text payloads are decoded without a UTF-8 check, while RFC 6455 fails the connection
            // with code 1007 on invalid UTF-8. A payload that is not a JSON object is dropped
            // without a reply.
            val o = runCatching { JSONObject(String(p, Charsets.UTF_8)) }.getOrNull() ?: return
            when (o.optString("t")) {
                "msg" -> {
                    val to = o.optString("to", "*")
                    val list = targets(code, c, to)
                    if (list.isEmpty() && to == "host") { c.text(JSONObject().put("t", "error").put("code", "host_offline")); return }
                    val out = JSONObject().put("t", "msg").put("from", c.peer).put("data", o.optJSONObject("data") ?: JSONObject())
                    list.forEach { it.text(out) }
                }
                "kick" -> if (c.peer == "host") rooms[code]?.get(o.optString("peer"))?.takeIf { it !== c }?.close(4012, "kicked")
            }
        } else if (op == 0x2) {
            if (p.isEmpty()) return
            val n = p[0].toInt() and 0xFF
            if (n == 0 || p.size < 1 + n) return
            val to = String(p, 1, n, Charsets.US_ASCII)
            val from = c.peer.toByteArray(Charsets.US_ASCII)
            val out = byteArrayOf(from.size.toByte()) + from + p.copyOfRange(1 + n, p.size)
            targets(code, c, to).forEach { t -> runCatching { t.write(0x2, out) } }
        }
    }

    companion object {
        const val MAX_PAYLOAD = 4 * 1024 * 1024
    }
}
