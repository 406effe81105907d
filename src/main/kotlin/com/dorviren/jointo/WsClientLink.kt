/*
 * A collaboration link over an outgoing WebSocket. connect builds the socket asynchronously. On
 * success, onConnected starts a daemon thread that drains the queue and sends frames in order.
 * Incoming fragments are assembled by Rx and handed to RelayFrames or to the listener. finish and
 * close both set the shared closed flag and offer a sentinel to stop the sender.
 */
package com.dorviren.jointo

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Giden WebSocket bağlantısı üzerinden ortak çalışma bağlantısı.
 *
 * JDK 11+ `java.net.http.HttpClient` ile. Zaman uyumsuz olarak kurulur;
 * giden mesajlar tek bir gönderme iş parçacığında sıralı işlenir,
 * gelen mesajlar dinleyiciye aktarılır.
 */
class WsClientLink(
    private val url: URI,
    override val tag: String,
    private val listener: CollabLinkListener,
) : CollabLink {
    override val maxPayload: Int = 262144
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false
    /**
     * Holds encoded JSON text, framed bytes, or closeSentinel, which is matched by identity.
     */
    private val queue = LinkedBlockingQueue<Any>() // String ya da ByteArray (kapanış işareti olarak sahte nesne)
    private val closeSentinel = Any()

    fun connect() {
        val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
        http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(url, Rx())
            .whenComplete { w, err -> onConnected(w, err) }
    }

    private fun onConnected(w: WebSocket?, err: Throwable?) {
        if (err != null || w == null) {
            // Uses code 1006 as the status and prefers the underlying cause's message.
            finish(1006, (err?.cause?.message ?: err?.message ?: "connect failed"))
            return
        }
        ws = w
        // close may have run before the handshake finished, so the new socket is aborted at once.
        if (closed) { runCatching { w.abort() }; return }
        Thread({ pump(w) }, "jointo-collab-send").apply { isDaemon = true }.start()
    }

    /** Tüm GİDEN çerçeveleri sıralı gönder; kapanış işaretinde sonlan. */
    private fun pump(w: WebSocket) {
        try {
            while (!closed) {
                val m = queue.take()
                if (m === closeSentinel) return
                // Each send blocks until it completes before the next one is taken, which keeps
                // the order. A failure or a 60-second timeout throws and ends the link through
                // finish.
                if (m is String) w.sendText(m, true).get(60, TimeUnit.SECONDS)
                else if (m is ByteArray) w.sendBinary(ByteBuffer.wrap(m), true).get(60, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            finish(1006, e.message ?: "send failed")
        }
    }

    /** Tekil sonlanış: yalnız ilk çağrıda işler. */
    private fun finish(code: Int, reason: String) {
        // The check and set happen under a lock, so only the first caller notifies the listener.
        synchronized(this) { if (closed) return; closed = true }
        // Wakes the pump if it is blocked in take.
        queue.offer(closeSentinel)
        runCatching { ws?.abort() }
        listener.onClosed(code, reason)
    }

    override fun send(to: String?, data: JSONObject) {
        if (closed) return
        // A null recipient becomes "*".
        queue.offer(JSONObject().put("t", "msg").put("to", to ?: "*").put("data", data).toString())
    }

    override fun sendBinary(to: String?, payload: ByteArray) {
        if (closed) return
        queue.offer(RelayFrames.frame(to ?: "*", payload))
    }

    override fun kick(peer: String) {
        if (closed) return
        queue.offer(JSONObject().put("t", "kick").put("peer", peer).toString())
    }

    override fun close() {
        if (closed) return
        val w = ws
        // closed is set directly here, so a later finish from onClose or onError returns early and
        // onClosed is not reported.
        closed = true
        queue.offer(closeSentinel)
        // Waits up to 2 seconds for the close handshake, then aborts.
        runCatching { w?.sendClose(WebSocket.NORMAL_CLOSURE, "bye")?.get(2, TimeUnit.SECONDS) }
        runCatching { w?.abort() }
    }

    private inner class Rx : WebSocket.Listener {
        private val text = StringBuilder()
        private val bin = ByteArrayOutputStream()

        /**
         * Asks for one message at a time. Each callback requests the next.
         */
        override fun onOpen(webSocket: WebSocket) { webSocket.request(1) }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val m = text.toString(); text.setLength(0)
                // Dispatch errors are logged and not rethrown, so receiving continues.
                runCatching { RelayFrames.dispatch(m, listener) }
                    .onFailure { System.err.println("Jointo: ortak çalışma iletisi: $it") }
            }
            webSocket.request(1)
            return null
        }

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            // The bytes are copied now because returning null lets the client reuse the buffer.
            val buf = ByteArray(data.remaining()).also { data.get(it) }
            bin.write(buf)
            if (last) {
                val whole = bin.toByteArray(); bin.reset()
                // Frames that unframe rejects with null are dropped.
                RelayFrames.unframe(whole)?.let { (from, payload) ->
                    runCatching { listener.onBinary(from, payload) }
                        .onFailure { System.err.println("Jointo: ortak çalışma çerçevesi: $it") }
                }
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            finish(statusCode, reason)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            finish(1006, error.message ?: "error")
        }
    }
}
