/*
 * Wraps one socket as a newline-delimited JSON channel: a daemon reader thread parses each line
 * and forwards non-ping messages to onMessage. A scheduled thread pings every 2 seconds and closes
 * the link if nothing has arrived for over 6 seconds. send may be called from several threads and
 * serialises writes on the output stream. finish is the single shutdown path, reached from the end
 * of reading, a write failure, a timeout or the owner, and it calls onClose once.
 */
package com.dorviren.jointo

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Telefon ↔ masaüstü arasındaki Wi-Fi bağlantısı: TCP soketi üzerinde satır-sonlu
 * JSON (newline-delimited). Protokol:
 *
 * Telefon → sunucu: `hello{k,dev}`, `d{x,y,p}`, `m{x,y,p}` (0..1 oran koordinatları),
 *                   `u`, `c`, `cmd{c:"undo|redo|play|prev|next|brush|eraser"}`, `ping`.
 * Sunucu → telefon: `ok{w,h,name}` / `no`, `state{…}`, `img{d:base64 JPEG}`, `ping`,
 *                   `bye` (kurulmuş bağdan çekilirken).
 */
class PadLink(private val sock: Socket,
              private val onMessage: (JSONObject) -> Unit,
              private val onClose: () -> Unit) {

    private val out: OutputStream = sock.getOutputStream()
    /**
     * Volatile because the reader, the pinger and senders on other threads all check it.
     */
    @Volatile private var closed = false
    /**
     * Updated by every received line, blank and ping included, and read by the pinger.
     */
    @Volatile private var lastHeard = System.currentTimeMillis()
    private val pinger: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "jointo-pad-ping").apply { isDaemon = true } }

    fun start() {
        Thread({ read() }, "jointo-pad-read").apply { isDaemon = true }.start()
        // The first check runs after 2 seconds, then every 2, so a phone silent for more than 6000
        // ms is dropped at the next check.
        pinger.scheduleAtFixedRate({
            if (System.currentTimeMillis() - lastHeard > 6000) finish()   // bağlantı asılı
            else send(JSONObject().put("t", "ping"))
        }, 2, 2, TimeUnit.SECONDS)
    }

    private fun read() {
        try {
            val r = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            while (!closed) {
                val line = r.readLine() ?: break
                lastHeard = System.currentTimeMillis()
                if (line.isBlank()) continue
                // Unparseable lines are skipped without closing the link.
                val m = runCatching { JSONObject(line) }.getOrNull() ?: continue
                if (m.optString("t") != "ping") onMessage(m)
            }
        } catch (_: Exception) {
            // soket kapandı / koptu
        }
        // Reached at end of stream or on any read error.
        finish()
    }

    fun send(o: JSONObject) {
        if (closed) return
        try {
            val b = (o.toString() + "\n").toByteArray(Charsets.UTF_8)
            // Locking on out keeps concurrent messages from interleaving their bytes.
            synchronized(out) { out.write(b); out.flush() }
        } catch (_: Exception) { finish() }
    }

    fun finish() {
        // The flag is checked and set under a lock, so with concurrent callers the shutdown and
        // onClose run just once.
        synchronized(this) {
            if (closed) return
            closed = true
        }
        pinger.shutdownNow()
        runCatching { sock.close() }
        onClose()
    }
}
