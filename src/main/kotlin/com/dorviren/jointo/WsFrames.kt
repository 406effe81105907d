package com.dorviren.jointo

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64

/**
 * Sunucu tarafı WebSocket çerçeveleme (RFC 6455), el sıkışması bitmiş bir soket üzerinde.
 *
 * Gelen çerçeveler istemciden maskeli gelir ve burada açılır; giden çerçeveler maskesizdir.
 * Parçalı iletiler birleştirilir, ping'lere kendiliğinden pong yanıtı verilir.
 */
class WsFrames(private val sock: Socket) {
    private val ins = BufferedInputStream(sock.getInputStream())
    private val out = sock.getOutputStream()
    private val writeLock = Any()

    /**
     * Reads the next whole message as (opcode, payload): 0x1 text, 0x2 binary, or 0x8 close,
     * whose payload is the peer's status code and reason. Fragments are joined under the opcode
     * of the first one. Pings are answered with a pong carrying the same payload and pongs are
     * skipped; neither is returned. A close is echoed back before it is returned.
     *
     * Returns null when the stream ends cleanly between frames. A message longer than [max]
     * bytes is refused with close 1009 and throws, as does an unmasked client frame (1002).
     */
    fun read(max: Int): Pair<Int, ByteArray>? {
        var msgOp = -1
        val msg = ByteArrayOutputStream()
        while (true) {
            val b0 = ins.read()
            if (b0 < 0) {
                if (msgOp < 0) return null
                throw EOFException("stream ended inside a fragmented message")
            }
            val fin = b0 and 0x80 != 0
            val op = b0 and 0x0F
            val b1 = byte()
            val masked = b1 and 0x80 != 0
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = ((byte() shl 8) or byte()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or byte().toLong() } }
            if (!masked) { close(1002, "unmasked frame"); throw IOException("unmasked client frame") }
            // Control frames carry at most 125 bytes and are never fragmented.
            if (op >= 0x8 && (len > 125 || !fin)) { close(1002, "bad control frame"); throw IOException("bad control frame") }
            if (len < 0 || msg.size() + len > max) { close(1009, "too big"); throw IOException("frame over $max bytes") }
            val mask = ByteArray(4).also { readFully(it) }
            val p = ByteArray(len.toInt()).also { readFully(it) }
            for (i in p.indices) p[i] = (p[i].toInt() xor mask[i and 3].toInt()).toByte()
            when (op) {
                0x9 -> write(0xA, p)
                0xA -> {}
                0x8 -> {
                    // The close is echoed with the peer's code, or without a body if it sent none.
                    runCatching { write(0x8, p.copyOf(minOf(p.size, 2))) }
                    return 0x8 to p
                }
                0x0 -> {
                    if (msgOp < 0) { close(1002, "unexpected continuation"); throw IOException("continuation without a start") }
                    msg.write(p)
                    if (fin) return msgOp to msg.toByteArray()
                }
                0x1, 0x2 -> {
                    if (msgOp >= 0) { close(1002, "interleaved message"); throw IOException("new message inside a fragmented one") }
                    if (fin) return op to p
                    msgOp = op
                    msg.write(p)
                }
                else -> { close(1002, "unknown opcode"); throw IOException("unknown opcode $op") }
            }
        }
    }

    /**
     * Writes one unmasked, unfragmented frame. Callable from several threads: whole frames never
     * interleave. Throws when the socket is gone.
     */
    fun write(op: Int, payload: ByteArray) {
        val n = payload.size
        val head = ByteArrayOutputStream(10)
        head.write(0x80 or (op and 0x0F))
        when {
            n < 126 -> head.write(n)
            n < 65536 -> { head.write(126); head.write(n ushr 8); head.write(n and 0xFF) }
            else -> { head.write(127); for (i in 7 downTo 0) head.write(((n.toLong() ushr (8 * i)) and 0xFF).toInt()) }
        }
        synchronized(writeLock) {
            out.write(head.toByteArray())
            out.write(payload)
            out.flush()
        }
    }

    /**
     * Sends a close frame with [code] and [reason] (cut to fit the 125-byte control limit), then
     * closes the socket. Never throws; a peer that is already gone is simply closed.
     */
    fun close(code: Int, reason: String) {
        val r = reason.toByteArray(Charsets.UTF_8).let { it.copyOf(minOf(it.size, 123)) }
        val p = byteArrayOf((code ushr 8).toByte(), code.toByte()) + r
        runCatching { write(0x8, p) }
        runCatching { sock.close() }
    }

    private fun byte(): Int {
        val b = ins.read()
        if (b < 0) throw EOFException("stream ended inside a frame")
        return b
    }

    private fun readFully(a: ByteArray) {
        var off = 0
        while (off < a.size) {
            val n = ins.read(a, off, a.size - off)
            if (n < 0) throw EOFException("stream ended inside a frame")
            off += n
        }
    }

    companion object {
        private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        /**
         * The Sec-WebSocket-Accept value for a client's Sec-WebSocket-Key: Base64 of the SHA-1 of
         * the key followed by the protocol GUID. The RFC's sample key "dGhlIHNhbXBsZSBub25jZQ=="
         * gives "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=".
         */
        fun accept(key: String): String =
            Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).toByteArray(Charsets.US_ASCII)))
    }
}
