/*
 * Tests the two ways a phone session reaches the editor's phone tab. The first starts the bridge
 * and finds it with a UDP query on loopback. It then uploads the session's WAV files and JSON over
 * HTTP with a bearer token, opens the live WebSocket, says hello, waits for ready and checks that
 * a pad message reaches MusicPlayer's pad listeners. The second runs a local cloud stub and
 * registers an account there. It posts the session as multipart form data, then imports it through
 * the tab's refresh and import functions. put() serves both paths and switches to POST when asked.
 */
package com.dorviren.jointo

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.cloud.CloudStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The editor's phone tab: a phone on this machine pairs over the bridge and plays a pad; a phone session comes in from the cloud. */
class MusicPhoneTest {
    private val http = HttpClient.newHttpClient()

    /**
     * Sends the body with the given content type and bearer token, by PUT unless post is true. The
     * response body is kept as a string, since only status codes are checked.
     */
    private fun put(url: String, tok: String, body: ByteArray, type: String, post: Boolean = false): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer $tok").header("Content-Type", type)
            .method(if (post) "POST" else "PUT", HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun aPhoneOnThisMachinePairsAndPlaysAPadLive() {
        assertTrue(bridgeSheetStart(), MusicBridge.lastError) // "Telefonu bağla"
        try {
            // The bridge's port must lie in the range 47830..47839.
            assertTrue(MusicBridge.port in 47830..47839)
            // The phone finds the desk on UDP 47831.
            val found = DatagramSocket().use { u ->
                u.soTimeout = 3000
                val q = "JOINTO-AUDIO?".toByteArray()
                u.send(DatagramPacket(q, q.size, InetAddress.getLoopbackAddress(), 47831))
                val pk = DatagramPacket(ByteArray(512), 512); u.receive(pk)
                // Only the first pk.length bytes of the 512-byte buffer are decoded as the JSON
                // reply.
                JSONObject(String(pk.data, 0, pk.length))
            }
            assertEquals(MusicBridge.port, found.getInt("port"))
            val base = "http://127.0.0.1:${MusicBridge.port}/audio/v1"
            val tok = MusicBridge.newToken() // the key the tab shows for the phone
            // The phone sends its session (files first), then opens the live channel and hits pad 2.
            val (s, files) = MusicDemo.session("Canlı ritim", 100.0)
            // Every file is uploaded before the session JSON that refers to them, and each upload
            // must answer 200.
            for ((n, f) in files) assertEquals(200, put("$base/files/$n", tok, f.readBytes(), "audio/wav").statusCode())
            assertEquals(200, put("$base/sessions/${s.id}", tok, s.toJson().toString().toByteArray(), "application/json").statusCode())
            val inbox = LinkedBlockingQueue<JSONObject>()
            val ws = http.newWebSocketBuilder().header("Authorization", "Bearer $tok")
                .buildAsync(URI("ws://127.0.0.1:${MusicBridge.port}/audio/v1/live"), object : WebSocket.Listener {
                    override fun onText(w: WebSocket, data: CharSequence, last: Boolean): java.util.concurrent.CompletionStage<*>? {
                        inbox.add(JSONObject(data.toString())); w.request(1); return null
                    }
                }).get(5, TimeUnit.SECONDS)
            val played = LinkedBlockingQueue<Pair<Int, Float>>()
            val sink: (Int, Float) -> Unit = { i, v -> played.add(i to v) }
            MusicPlayer.padListeners.add(sink)
            try {
                ws.sendText(JSONObject().put("t", "hello").put("session", s.id).put("device", "Test telefonu").toString(), true).get()
                var m: JSONObject
                // Skips messages until one has t = "ready"; a 5-second silence gives null, and !!
                // then fails the test.
                do { m = inbox.poll(5, TimeUnit.SECONDS)!! } while (m.getString("t") != "ready")
                ws.sendText("""{"t":"pad","i":2,"v":0.7,"on":true}""", true).get()
                // The pad index and value must arrive unchanged, as (2, 0.7).
                assertEquals(2 to 0.7f, played.poll(3, TimeUnit.SECONDS))
                assertEquals("Test telefonu", MusicBridge.liveDevice)
            } finally {
                // Removing the listener keeps it from collecting pads after this test; abort drops
                // the socket.
                MusicPlayer.padListeners.remove(sink); ws.abort()
            }
        } finally {
            MusicBridge.stop()
        }
    }

    @Test
    fun aPhoneSessionComesInFromTheCloud() {
        // The stub serves on port 18787 from a fresh temp folder, and Cloud.init runs only after
        // the stub has started.
        val stub = CloudStub(18787, Files.createTempDirectory("stub").toFile()).start()
        Cloud.init()
        try {
            // register returns null when registration succeeds.
            assertNull(Cloud.register("Deniz", "deniz@okul.test", "gizli-sifre"))
            // The phone uploads its session (session.json and the WAVs) to the account.
            val (s, files) = MusicDemo.session("Buluttan ritim", 92.0)
            // The nanoTime suffix makes the boundary differ on each run.
            val b = "----jointo" + System.nanoTime()
            val body = java.io.ByteArrayOutputStream()
            // Each part is written as the boundary line, its headers, a blank line, the data and a
            // closing CRLF; the final boundary ends with "--".
            fun part(head: String, data: ByteArray) {
                body.write("--$b\r\n$head\r\n\r\n".toByteArray()); body.write(data); body.write("\r\n".toByteArray())
            }
            part("Content-Disposition: form-data; name=\"session\"", s.toJson().toString().toByteArray())
            for ((n, f) in files) part("Content-Disposition: form-data; name=\"files\"; filename=\"$n\"\r\nContent-Type: audio/wav", f.readBytes())
            body.write("--$b--\r\n".toByteArray())
            // The upload is a POST, and it must answer 201.
            assertEquals(201, put(Cloud.apiBase + "/audio-sessions", Cloud.bearer!!, body.toByteArray(), "multipart/form-data; boundary=$b", post = true).statusCode())
            // The phone tab: refresh the list, import the session.
            runBlocking { phoneSessionsRefresh() }
            // The cloud's list is matched against the lower-cased local id.
            val cs = MusicCloud.sessions.single { it.id == s.id.lowercase() }
            val p = phoneSessionsImport(cs).getOrThrow()
            assertEquals("Buluttan ritim", p.name)
            assertEquals(92.0, p.bpm)
            // The imported project must list audio files, and each must exist as a file in
            // MusicStore.
            assertTrue(p.files().isNotEmpty() && p.files().all { MusicStore.audio(it).isFile })
        } finally {
            // Logs out and stops the stub even when an assertion fails.
            Cloud.logout(); stub.stop()
        }
    }
}
