/*
 * Serves a local HTTP/1.1 and WebSocket endpoint so that a paired phone can upload WAV files and
 * session JSON, list and fetch sessions, and drive pads, recording and transport live. start binds
 * every chosen address on the first free port in a fixed range. It then spawns one accept thread
 * per server socket, plus UDP discovery and ping threads. Each connection runs on its own thread,
 * which parses requests, checks a bearer token against stored SHA-256 pairing hashes and routes to
 * the file or session handlers. A WebSocket upgrade moves the socket into the shared live map,
 * which broadcast, dropLive and stop all iterate; the volatile stopped flag ends every loop, and
 * UI-visible state is written on the Swing event thread through ui.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.GraphicsEnvironment
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP/1.1 + WebSocket sunucusu. Saf soket; çerçeveleme ve
 * handshake [WsFrames]'te.
 */
object MusicBridge {
    /** Ardışık denenen 10 port. */
    const val PORT_FIRST = 47830
    /**
     * Ports are tried in ascending order from PORT_FIRST, and start takes the first one on which
     * every requested address binds.
     */
    const val PORT_LAST = 47839

    /** Telefonun "nerdesin?" diye sorduğu UDP portu. */
    const val DISCOVERY_PORT = 47831

    /**
     * MAX_JSON caps a session upload body at 4 MiB and MAX_FILE caps a single WAV upload at 200
     * MiB. body checks both against Content-Length or against the running chunk total.
     */
    const val MAX_JSON = 4 * 1024 * 1024
    const val MAX_FILE = 200L * 1024 * 1024

    // UI state'i — çalışma durumu ve port çalışma anında değişebilir.
    var running by mutableStateOf(false);       private set
    /**
     * port is 0 while stopped. hosts lists the bound addresses, which pairUrl scans for a
     * non-loopback host.
     */
    var port by mutableIntStateOf(0);           private set
    var hosts by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * liveDevice names the connected live phone or is null. rttMs holds the last measured ping
     * round trip, and -1 means no measurement.
     */
    var liveDevice by mutableStateOf<String?>(null); private set
    var rttMs by mutableIntStateOf(-1);         private set

    /** Kayıtlı eşlemeler. */
    var pairings by mutableStateOf<List<Pairing>>(emptyList()); private set

    /** Son bilinen hatanın kısa raporu. */
    var lastError: String? by mutableStateOf(null); private set

    /** Canlı oturum açıldığında projeyle çağrılır. */
    @Volatile var onLiveSession: ((MusicProject) -> Unit)? = null

    /**
     * Canlı kayıt için. Verilmişse kayıt buna gider; verilmemişse
     * MusicLive.commit ile projeye işlenir.
     */
    @Volatile var onRecorded: ((MusicProject, List<MusicPlayer.RecHit>) -> Unit)? = null

    /** Canlı tempo. Verilmemişse aktif projeye yazılır. */
    @Volatile var onTempo: ((Double) -> Unit)? = null

    /**
     * Holds one server socket per bound address; stop closes and clears them all.
     */
    private val servers = mutableListOf<ServerSocket>()
    private var discovery: DatagramSocket? = null
    /**
     * Maps each live WebSocket connection to its socket. The concurrent map lets connection
     * threads, the ping thread and broadcast add, remove and iterate at the same time.
     */
    private val live = ConcurrentHashMap<Socket, WsFrames>()
    private val rnd = SecureRandom()
    /**
     * Starts true, so the bridge counts as stopped until start flips it. It is volatile because
     * every worker thread polls it.
     */
    @Volatile private var stopped = true

    /** Gösterilecek son eşleme anahtarı. */
    @Volatile var shownToken: String? = null; private set

    /** Metronom vuruşu canlı sokete de akıyor. */
    private val beatSender: (Int, Int) -> Unit = { bar, beat ->
        if (live.isNotEmpty())
            broadcast(JSONObject().put("t", "beat").put("bar", bar).put("beat", beat))
    }

    /**
     * Opens the preferences node on each access instead of caching it.
     */
    private val prefs get() = Prefs.of("music")

    /** Masaüstünün kalıcı kimliği. */
    val deskId: String get() = prefs.getString("bridge.id", null) ?: MusicNames.newId().also { prefs.put("bridge.id", it) }

    /** Telefonda gösterilen ad. */
    val deskName: String get() = PadAddress.getDeviceName()

    /** Ayarlarda saklanan "hep açık" tercihi. */
    var alwaysOn: Boolean
        get() = prefs.getBoolean("bridge.always", false)
        set(v) { prefs.put("bridge.always", v) }

    /**
     * hash is the hex SHA-256 of the token, so the raw token is not stored. A lastSeen of 0 marks
     * a pairing that has never been used.
     */
    class Pairing(val hash: String, val name: String, val created: Long, val lastSeen: Long) {
        fun toJson() = JSONObject().put("hash", hash).put("name", name).put("created", created).put("lastSeen", lastSeen)
        /**
         * newToken's cleanup uses this to spare any pairing that has authorized at least once or
         * been renamed.
         */
        val used get() = lastSeen > 0
    }

    init {
        // Runs when the object is first touched, so the pairings shown in the UI reflect stored
        // prefs before any request arrives.
        pairings = loadPairings()
    }

    private fun loadPairings(): List<Pairing> = runCatching {
        // If the stored JSON is malformed or an entry lacks hash, runCatching yields an empty list
        // instead of failing. A missing name becomes an empty string.
        val a = JSONArray(prefs.getString("bridge.pairings", "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            Pairing(it.getString("hash"), it.optString("name"), it.optLong("created"), it.optLong("lastSeen"))
        }
    }.getOrDefault(emptyList())

    @Synchronized private fun savePairings(l: List<Pairing>) {
        // Updates the UI state first and then persists, both under the object lock, so memory and
        // prefs change together.
        pairings = l
        prefs.put("bridge.pairings", JSONArray(l.map { it.toJson() }).toString())
    }

    /**
     * Returns 64 lowercase hex characters, the same form that is stored in Pairing.hash and
     * compared byte for byte in authorize.
     */
    private fun hash(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }

    /**
     * Yeni eşleme anahtarı üretir. Hiç kullanılmamış ve 10 dakikadan eski
     * eşlemeler bu sırada atılır.
     */
    @Synchronized fun newToken(): String {
        val b = ByteArray(32)
        rnd.nextBytes(b)
        // The 32 random bytes encode to a 43-character URL-safe token without padding, so it can
        // be placed in the pairing URI.
        val t = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        val now = System.currentTimeMillis()
        // Example: a token created at time T and never used is dropped once now reaches T + 600000
        // ms. Used pairings are kept regardless of age.
        val kept = pairings.filterNot { !it.used && now - it.created >= 600_000 }
        savePairings(kept + Pairing(hash(t), "", now, 0))
        // Only the hash is persisted; the plain token is kept only in shownToken, for pairUrl.
        shownToken = t
        return t
    }

    @Synchronized private fun rename(h: String, name: String) {
        savePairings(pairings.map {
            // Cuts the name to 60 characters and raises lastSeen to at least 1, so the pairing
            // counts as used and survives newToken's cleanup.
            if (it.hash == h) Pairing(it.hash, name.take(60), it.created, maxOf(it.lastSeen, 1)) else it
        })
    }

    @Synchronized fun removePairing(h: String) {
        savePairings(pairings.filterNot { it.hash == h })
        // Closing every live socket forces phones to reconnect and authorize again against the
        // reduced pairing list.
        dropLive()
    }

    @Synchronized fun removeAll() { savePairings(emptyList()); shownToken = null; dropLive() }

    private fun dropLive() {
        // Close code 4001 lies in the WebSocket application-defined range and marks an unpairing,
        // as distinct from 1001 on shutdown.
        for ((s, io) in live) { io.close(4001, "unpaired"); runCatching { s.close() } }
        live.clear()
        ui { liveDevice = null }
    }

    /** Yetkili eşlemeyi döndürür; hash sabit zamanlı karşılaştırılır. */
    fun authorize(header: String?, device: String? = null): Pairing? {
        // Matches the "Bearer " prefix case-insensitively and keeps what follows its 7 characters.
        // A missing or non-bearer header leaves an empty token.
        val tok = if (header != null && header.startsWith("Bearer ", true)) header.substring(7).trim() else ""
        val h = hash(tok).toByteArray(Charsets.US_ASCII)
        var found: Pairing? = null
        for (p in pairings) {
            // The non-short-circuit and keeps the comparison running over every pairing. An empty
            // token never matches because of the isNotEmpty check, and if two hashes were equal
            // the last match would win.
            if (MessageDigest.isEqual(h, p.hash.toByteArray(Charsets.US_ASCII)) and tok.isNotEmpty()) found = p
        }
        val f = found ?: return null
        synchronized(this) {
            // Durum yazımı 5 sn'de bir yeter; her istek diske gitmesin.
            val now = System.currentTimeMillis()
            // Example: with lastSeen 1000 and now 4000 the gap is 3000 ms, so nothing is written
            // unless the device header differs from the stored name.
            if (now - f.lastSeen > 5_000 || (device != null && device != f.name)) {
                savePairings(pairings.map { p ->
                    if (p.hash == f.hash) Pairing(p.hash, device?.take(60)?.ifBlank { null } ?: p.name, p.created, now)
                    else p
                })
            }
        }
        // Returns the Pairing as it was read before the update, so its lastSeen and name can lag
        // the stored list by one write.
        return f
    }

    fun pairUrl(token: String? = shownToken): String? {
        if (token == null) return null
        // Skips loopback, since the link is scanned from another device. If no other address is
        // bound, there is no URI.
        val h = hosts.firstOrNull { it != "127.0.0.1" } ?: return null
        // Builds the pairing URI with host, port, URL-encoded token and URL-encoded desk name as
        // query parameters.
        return "jointo://audio-pair?h=" + h + "&p=" + port + "&k=" + enc(token) + "&n=" + enc(deskName)
    }

    /**
     * URLEncoder writes spaces as "+" in form style; the replace turns them into percent-encoded
     * spaces.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    /**
     * When a display exists, this writes UI-read state on the Swing event thread. Headless runs
     * and calls already on that thread run the block inline.
     */
    private fun ui(block: () -> Unit) {
        // Başsız ortamda ya da zaten EDT'deysek doğrudan çalıştır.
        if (!GraphicsEnvironment.isHeadless() && !SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(block)
        else block()
    }

    /**
     * Başlatır; boş port bulunamazsa [lastError] dolar ve false döner.
     */
    @Synchronized fun start(bindHosts: List<String>? = null, discover: Boolean = true): Boolean {
        // A second start while running keeps the existing sockets and reports success.
        if (running) return true
        // By default binds every local IPv4 address plus loopback. distinct drops repeats, because
        // binding the same address twice on one port would fail and skip the port.
        val addrs = (bindHosts ?: (PadAddress.localIPv4() + listOf("127.0.0.1"))).distinct()
        for (p in PORT_FIRST..PORT_LAST) {
            val ss = mutableListOf<ServerSocket>()
            // all stops at the first address that cannot bind, so ss holds only the sockets opened
            // so far. These are closed below before the next port is tried.
            val ok = addrs.all { h ->
                runCatching {
                    ServerSocket().apply {
                        // SO_REUSEADDR is set except when AppDirs.isWindows is true.
                        reuseAddress = !AppDirs.isWindows
                        // Allows a backlog of 50 pending connections per server socket.
                        bind(InetSocketAddress(InetAddress.getByName(h), p), 50)
                    }
                }.getOrNull()?.also { ss += it } != null
            }
            // ss.isNotEmpty covers an empty address list, for which all returns true with nothing
            // bound.
            if (ok && ss.isNotEmpty()) {
                servers += ss
                port = p
                hosts = addrs
                stopped = false
                running = true
                lastError = null
                // Starts one daemon accept thread per bound address, so listeners run
                // independently and none keeps the JVM alive.
                ss.forEach { s ->
                    Thread({ acceptLoop(s) }, "jointo-audio-accept").apply { isDaemon = true; start() }
                }
                if (discover) startDiscovery()
                // Registers the single beatSender instance that stop later removes, so metronome
                // beats reach live phones only while the bridge runs.
                MusicPlayer.beatListeners += beatSender
                pingThread()
                return true
            }
            ss.forEach { runCatching { it.close() } }
        }
        // Reached only when every port in the range failed for at least one address.
        lastError = td("47830–47839 arasında boş port bulunamadı")
        return false
    }

    @Synchronized fun stop() {
        // Set before the sockets close, so the accept, discovery, ping and live loops exit when
        // their blocking calls throw instead of retrying.
        stopped = true
        servers.forEach { runCatching { it.close() } }; servers.clear()
        runCatching { discovery?.close() }; discovery = null
        // Close code 1001 tells the phone the server is going away.
        for ((s, io) in live) { io.close(1001, "bye"); runCatching { s.close() } }
        live.clear()
        MusicPlayer.beatListeners -= beatSender
        running = false; port = 0; liveDevice = null; rttMs = -1
    }

    private fun broadcast(o: JSONObject) {
        val b = o.toString().toByteArray()
        // A failed write removes that socket from live, so later broadcasts skip it.
        for ((s, io) in live) runCatching { io.write(1, b) }.onFailure { live.remove(s) }
    }

    private fun pingThread() = Thread({
        while (!stopped) {
            // Sends a timestamped ping every 2 seconds while anything is live. The phone echoes ts
            // in a pong, from which handleLive computes rttMs.
            runCatching { Thread.sleep(2000) }
            if (live.isNotEmpty()) broadcast(JSONObject().put("t", "ping").put("ts", System.currentTimeMillis()))
        }
    }, "jointo-audio-ping").apply { isDaemon = true; start() }

    /** Telefon "bu ağda jointo-audio var mı?" diye sorar; cevap portu taşır. */
    private fun startDiscovery() {
        val s = runCatching {
            // reuseAddress can be set only before binding, hence the unbound constructor and
            // separate bind. If binding fails, the bridge runs without discovery and only logs the
            // error.
            DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(DISCOVERY_PORT)) }
        }.onFailure { System.err.println("Jointo ses köprüsü: keşif dinlenemedi: ${it}") }.getOrNull() ?: return
        discovery = s
        Thread({
            val buf = ByteArray(256)
            while (!stopped) {
                val pk = DatagramPacket(buf, buf.size)
                // stop closes the socket, which makes receive throw. The stopped check tells that
                // apart from a transient error, after which the loop simply continues.
                if (runCatching { s.receive(pk) }.isFailure) { if (stopped) break else continue }
                // Reads at most 256 bytes and trims them, so trailing whitespace or newlines still
                // match the probe string.
                val q = String(pk.data, 0, pk.length).trim()
                if (q == "JOINTO-AUDIO?") {
                    val reply = JSONObject()
                        .put("t", "jointo-audio").put("v", 1).put("name", deskName).put("port", port)
                        .put("id", deskId).toString().toByteArray()
                    runCatching { s.send(DatagramPacket(reply, reply.size, pk.address, pk.port)) }
                }
            }
        }, "jointo-audio-discovery").apply { isDaemon = true; start() }
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!stopped) {
            // accept throws once stop closes the server socket, which ends the loop.
            val c = runCatching { ss.accept() }.getOrNull() ?: break
            // Starts one daemon thread per connection; serve handles keep-alive requests on it
            // until a close or an error.
            Thread({ serve(c) }, "jointo-audio-conn").apply { isDaemon = true; start() }
        }
    }

    /**
     * Thrown from header parsing, body reading and routing; serve turns it into a JSON response
     * with this status and then closes the connection.
     */
    private class HttpError(val code: Int, val body: JSONObject) : Exception()
    private class Req(
        val method: String, val path: String, val headers: Map<String, String>, val input: InputStream,
    ) {
        /**
         * Keep-alive is the default: a missing Connection header counts as keep-alive, and only a
         * value containing "close" ends the connection after the response.
         */
        val keepAlive get() = headers["connection"]?.lowercase()?.contains("close") != true
    }

    /** Başlık satırlarını okur (CRLFCRLF'e kadar). Başlığın toplam boyu sınırlı. */
    private fun readHead(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            // Reads byte by byte and stops at the blank line, leaving the request body in the same
            // stream for body to read.
            val b = inp.read()
            // End of stream before any byte is a clean close between requests and returns null;
            // end of stream in the middle of a header is an error.
            if (b < 0) return if (sb.isEmpty()) null else throw EOFException()
            // Maps each byte to one char, so header text is treated as Latin-1.
            sb.append(b.toChar())
            if (sb.endsWith("\r\n\r\n")) return sb.toString()
            // Headers longer than 16384 characters are rejected with 431 before more is read.
            if (sb.length > 16384) throw HttpError(431, JSONObject().put("error", "header_too_large"))
        }
    }

    private fun serve(s: Socket) {
        try {
            s.tcpNoDelay = true
            // A 15-second read timeout bounds idle time, and a timeout while waiting for the next
            // head is treated like a close.
            s.soTimeout = 15_000
            val inp = BufferedInputStream(s.getInputStream())
            val out = s.getOutputStream()
            while (!stopped) {
                val head = try { readHead(inp) } catch (_: SocketTimeoutException) { null }
                    catch (e: HttpError) { respond(out, e.code, e.body, false); break } ?: break
                // Example: "PUT /audio/v1/files/a.wav HTTP/1.1" splits into method, target and
                // version. A request line with fewer than three parts gets 400.
                val lines = head.trimEnd().split("\r\n")
                val parts = lines.first().split(" ")
                if (parts.size < 3) { respond(out, 400, JSONObject().put("error", "bad_request"), false); break }
                val headers = lines.drop(1).mapNotNull { l ->
                    val i = l.indexOf(':')
                    // Lowercases header names for lookup and skips lines without a colon. For
                    // duplicate names, toMap keeps the last value.
                    if (i > 0) l.substring(0, i).trim().lowercase() to l.substring(i + 1).trim() else null
                }.toMap()
                // Cuts the query string from the path, so routing never sees it.
                val req = Req(parts[0].uppercase(), parts[1].substringBefore('?'), headers, inp)
                // upgrade takes over the socket for its lifetime and does its own authorization,
                // so the HTTP loop ends here.
                if (headers["upgrade"]?.lowercase() == "websocket") { upgrade(s, req); break }
                try {
                    // Authorizes every non-WebSocket request. A valid call may also store the
                    // device header as the pairing's name.
                    val auth = authorize(headers["authorization"], headers["x-jointo-device"])
                        ?: throw HttpError(401, JSONObject().put("error", "unauthorized"))
                    route(req, out, auth)
                } catch (e: HttpError) {
                    respond(out, e.code, e.body, false); break
                } catch (e: Exception) {
                    System.err.println("Jointo ses köprüsü: istek (${req.method} ${req.path}): $e")
                    runCatching { respond(out, 500, JSONObject().put("error", "internal"), false) }
                    break
                }
                // After a successful response, reads the next request on the same socket unless
                // the client asked to close.
                if (!req.keepAlive) break
            }
        } catch (_: Exception) {
        } finally { if (!live.containsKey(s)) runCatching { s.close() } }
    }

    private fun respond(out: OutputStream, code: Int, body: JSONObject, keep: Boolean) =
        respondBytes(out, code, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", keep)

    private fun respondBytes(out: OutputStream, code: Int, body: ByteArray, type: String, keep: Boolean) {
        // Codes missing from the table fall back to the generic reason phrase "Status".
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found",
            405 to "Method Not Allowed", 409 to "Conflict", 411 to "Length Required", 413 to "Payload Too Large",
            415 to "Unsupported Media Type", 426 to "Upgrade Required", 431 to "Request Header Fields Too Large",
            500 to "Internal Server Error")[code] ?: "Status"
        // Sets Content-Length from the body on every response, so keep-alive clients can find
        // where it ends. no-store keeps responses out of caches.
        val h = "HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
            "Connection: ${if (keep) "keep-alive" else "close"}\r\nCache-Control: no-store\r\n\r\n"
        // Locking on the stream keeps the head and body of one response contiguous if two threads
        // write to the same socket.
        synchronized(out) { out.write(h.toByteArray(Charsets.US_ASCII)); out.write(body); out.flush() }
    }

    /**
     * Gövdeyi akıtır. Content-Length varsa olduğu gibi, chunked ise çözerek;
     * gelen parçalar sırayla [sink]'e verilir.
     */
    private fun body(req: Req, max: Long, sink: (ByteArray, Int) -> Unit) {
        // A Content-Length that does not parse is treated as absent, so the request falls through
        // to chunked decoding or to the length-required check.
        val len = req.headers["content-length"]?.toLongOrNull()
        val chunked = req.headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true
        // A single 64 KiB buffer is reused, so sink must consume the bytes before it returns.
        val buf = ByteArray(65536)
        fun copy(n: Long) {
            var left = n
            while (left > 0) {
                // Never reads more than the remaining count, so bytes of a following request on
                // the same connection are left in the stream.
                val r = req.input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (r < 0) throw EOFException()
                sink(buf, r); left -= r
            }
        }
        when {
            len != null -> {
                // Checks the declared length before reading anything, so an oversize upload is
                // refused up front.
                if (len > max) throw HttpError(413, JSONObject().put("error", "too_large").put("max", max))
                copy(len)
            }
            chunked -> {
                var total = 0L
                while (true) {
                    val line = readLine(req.input)
                    // The chunk size is hex, with optional extensions after ";". Example: "1a;x=y"
                    // gives 26 bytes.
                    val size = line.substringBefore(';').trim().toLongOrNull(16)
                        ?: throw HttpError(400, JSONObject().put("error", "bad_chunk"))
                    if (size == 0L) {
                        // sondaki başlıkları atla
                        while (readLine(req.input).isNotEmpty()) {}
                        break
                    }
                    total += size
                    // Checks the running total on each chunk, so a chunked upload stops as soon as
                    // it exceeds max.
                    if (total > max) throw HttpError(413, JSONObject().put("error", "too_large").put("max", max))
                    // The readLine after the data consumes the CRLF that ends each chunk.
                    copy(size); readLine(req.input)
                }
            }
            // PUT or POST with neither a length nor chunked encoding gets 411; other methods are
            // treated as having no body.
            req.method == "PUT" || req.method == "POST" ->
                throw HttpError(411, JSONObject().put("error", "length_required"))
        }
    }

    private fun readLine(i: InputStream): String {
        val sb = ByteArrayOutputStream()
        while (true) {
            val b = i.read()
            if (b < 0) throw EOFException()
            // A line ends at LF and any CR is dropped, so both CRLF and a bare LF end a line.
            if (b == '\n'.code) return sb.toString(Charsets.UTF_8)
            if (b != '\r'.code) sb.write(b)
            // A line over 1024 bytes is treated as a broken stream.
            if (sb.size() > 1024) throw EOFException()
        }
    }

    private fun bodyBytes(req: Req, max: Int): ByteArray {
        val o = ByteArrayOutputStream()
        // Collects the whole body in memory, bounded by max, which is MAX_JSON for session
        // uploads.
        body(req, max.toLong()) { b, n -> o.write(b, 0, n) }
        return o.toByteArray()
    }

    // --- yönlendirme ------------------------------------------------------

    private fun route(req: Req, out: OutputStream, auth: Pairing) {
        // Matches the path first and then the method. Prefix routes answer other methods with 405,
        // and any unmatched path gets 404.
        val p = req.path
        val keep = req.keepAlive
        when {
            p == "/audio/v1/hello" && req.method == "GET" -> {
                val o = JSONObject().put("v", 1).put("name", deskName).put("id", deskId)
                    .put("accepts", JSONArray().put("session").put("take"))
                    .put("live", true)
                respond(out, 200, o, keep)
            }
            p.startsWith("/audio/v1/files/") -> {
                // Validates the name before lowercasing it, then stores and looks up the
                // lowercased name, so session file references match regardless of case.
                val name = p.removePrefix("/audio/v1/files/")
                if (!MusicNames.validFile(name)) throw HttpError(400, JSONObject().put("error", "invalid_name"))
                when (req.method) {
                    "PUT" -> respond(out, 200, putFile(req, name.lowercase()), keep)
                    "GET" -> {
                        val f = findFile(name.lowercase()) ?: throw HttpError(404, JSONObject().put("error", "not_found"))
                        // Reads the whole file into memory and sends it as one body with the
                        // audio/wav type.
                        respondBytes(out, 200, f.readBytes(), "audio/wav", keep)
                    }
                    else -> throw HttpError(405, JSONObject().put("error", "method_not_allowed"))
                }
            }
            p == "/audio/v1/sessions" && req.method == "GET" -> {
                // A listing's id is the phone session id when the project came from one, otherwise
                // the project id. device falls back to this desk's name.
                val items = MusicStore.list().map { m ->
                    JSONObject().put("id", m.sourceSession ?: m.id).put("project", m.id)
                        .put("name", m.name).put("modified", m.modified).put("bpm", m.bpm)
                        .put("device", m.device ?: deskName)
                }
                respond(out, 200, JSONObject().put("sessions", JSONArray(items)), keep)
            }
            p.startsWith("/audio/v1/sessions/") -> {
                val id = p.removePrefix("/audio/v1/sessions/")
                if (!MusicNames.validId(id)) throw HttpError(400, JSONObject().put("error", "invalid_id"))
                when (req.method) {
                    "PUT" -> {
                        // Decodes the session body as UTF-8 within the MAX_JSON bound before
                        // parsing it.
                        val text = String(bodyBytes(req, MAX_JSON), Charsets.UTF_8)
                        respond(out, 200, putSession(id, text, auth), keep)
                    }
                    "GET" -> {
                        val m = MusicStore.bySession(id) ?: throw HttpError(404, JSONObject().put("error", "not_found"))
                        // Returns the stored project converted back to session form, found by the
                        // phone's session id.
                        respond(out, 200, MusicImport.toSession(m).toJson(), keep)
                    }
                    else -> throw HttpError(405, JSONObject().put("error", "method_not_allowed"))
                }
            }
            else -> throw HttpError(404, JSONObject().put("error", "not_found"))
        }
    }

    /**
     * Checks the inbox, where uploads land, before the project audio store.
     */
    private fun findFile(name: String): File? =
        listOf(File(MusicStore.inboxDir, name), MusicStore.audio(name)).firstOrNull { it.isFile }

    private fun putFile(req: Req, name: String): JSONObject {
        val dst = File(MusicStore.inboxDir, name)
        // Each upload gets its own nanoTime-suffixed .part name, so two uploads of the same name
        // do not share a temp file.
        val tmp = File(MusicStore.inboxDir, "$name.${System.nanoTime()}.part")
        val md = MessageDigest.getInstance("SHA-256")
        try {
            // Updates the digest with exactly the bytes written, so the returned sha256 covers the
            // received file and the phone can compare it.
            tmp.outputStream().buffered().use { o ->
                body(req, MAX_FILE) { b, n -> o.write(b, 0, n); md.update(b, 0, n) }
            }
            // Rejects non-WAV content with 415, and the finally block removes the temp file.
            if (!MusicWav.isWav(tmp)) throw HttpError(415, JSONObject().put("error", "not_wav"))
            dst.delete()
            // Copies the data if the rename fails. Either way the finally deletes the temp file,
            // which no longer exists after a successful rename.
            if (!tmp.renameTo(dst)) tmp.copyTo(dst, overwrite = true)
        } finally { tmp.delete() }
        return JSONObject().put("ok", true)
            .put("sha256", md.digest().joinToString("") { "%02x".format(it) })
    }

    /** Oturum yüklemesi; dosyaların hepsi gelmeden projeye dönüşmez. */
    fun putSession(id: String, text: String, auth: Pairing?): JSONObject {
        // Any parse exception becomes a 400 that carries its message.
        val s = runCatching { AudioSession.parse(text) }.getOrElse { e ->
            throw HttpError(400, JSONObject().put("error", "invalid_session").put("message", e.message ?: ""))
        }
        // The session id in the body must match the URL id, compared case-insensitively.
        if (!s.id.equals(id, true))
            throw HttpError(400, JSONObject().put("error", "id_mismatch"))
        val bad = s.files().filterNot { MusicNames.validFile(it) }
        if (bad.isNotEmpty()) throw HttpError(400, JSONObject().put("error", "invalid_name").put("files", JSONArray(bad)))
        // Eksik dosya varsa proje oluşturulmaz.
        val missing = s.files().filter { findFile(it.lowercase()) == null }
        if (missing.isNotEmpty())
            throw HttpError(409, JSONObject().put("missing", JSONArray(missing)))
        val p = MusicImport.importSession(s) { findFile(it.lowercase()) }
        // Deletes the inbox copies of the session's files once the import returns.
        s.files().forEach { File(MusicStore.inboxDir, it.lowercase()).delete() }
        // Eşlemenin adı yoksa oturumdaki cihaz adı kullanılır.
        if (auth != null && auth.name.isEmpty()) s.device?.let { rename(auth.hash, it) }
        // Posts a notice to the inbox that points at the new project.
        MusicInbox.post(MusicInbox.Notice(td("Telefondan yeni kayıt"), s.name, p.id, null))
        return JSONObject().put("ok", true).put("project", p.id).put("name", p.name)
    }

    // --- WebSocket (canlı) ------------------------------------------------

    private fun upgrade(s: Socket, req: Req) {
        val out = s.getOutputStream()
        val key = req.headers["sec-websocket-key"]
        // Only the live path accepts upgrades, and the key header is required to compute the
        // accept value.
        if (req.path != "/audio/v1/live" || key == null) {
            respond(out, 404, JSONObject().put("error", "not_found"), false); s.close(); return
        }
        val auth = authorize(req.headers["authorization"], req.headers["x-jointo-device"])
        if (auth == null) { respond(out, 401, JSONObject().put("error", "unauthorized"), false); s.close(); return }
        val h = "HTTP/1.1 101 Switching Protocols\r\n" +
            "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ${WsFrames.accept(key)}\r\n\r\n"
        // Writes the 101 response before the socket enters live, so no broadcast can precede the
        // handshake.
        out.write(h.toByteArray(Charsets.US_ASCII)); out.flush()
        // Removes the 15-second HTTP timeout, so the live socket waits for frames without limit
        // while the ping thread keeps sending.
        s.soTimeout = 0
        val io = WsFrames(s)
        // From here on, broadcast, dropLive and stop can reach this connection.
        live[s] = io
        ui { liveDevice = auth.name.ifBlank { td("Telefon") } }
        try {
            while (!stopped) {
                // Opcode 8 is the WebSocket close frame and 1 is a text frame; other frames, such
                // as binary ones, are ignored.
                val (op, payload) = io.read(65536) ?: break
                if (op == 8) break
                if (op != 1) continue
                // Skips text that is not a JSON object without any log.
                val m = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: continue
                runCatching { handleLive(m, io) }.onFailure {
                    // Bozuk ileti bağlantıyı koparmaz; hata stderr'e yazılır.
                    System.err.println("Jointo ses köprüsü: canlı ileti (${m.optString("t")}): $it")
                    it.printStackTrace()
                }
            }
        } catch (_: Exception) {
        } finally {
            live.remove(s); runCatching { s.close() }
            // Clears the live state only when the last connection ends, so a remaining phone's
            // name stays shown.
            if (live.isEmpty()) ui { liveDevice = null; rttMs = -1 }
        }
    }

    /**
     * Swallows write errors; a dead connection is removed by its reader loop or by broadcast.
     */
    private fun send(io: WsFrames, o: JSONObject) { runCatching { io.write(1, o.toString().toByteArray(Charsets.UTF_8)) } }

    private fun handleLive(m: JSONObject, io: WsFrames) {
        // Ignores unknown or missing message types.
        when (m.optString("t")) {
            "pad" -> {
                val i = m.optInt("i", -1)
                // Accepts only pad indexes 0 to 15. on defaults to true and velocity to 1.0.
                if (i !in 0..15) return
                if (m.optBoolean("on", true)) MusicPlayer.padOn(i, m.optDouble("v", 1.0).toFloat())
                else MusicPlayer.padOff(i)
            }
            "rec" -> {
                if (m.optBoolean("on", false)) MusicPlayer.startRecording()
                else {
                    // Stops recording on the connection thread and stores the hits on the UI
                    // thread. An empty take, or no loaded project, stores nothing.
                    val hits = MusicPlayer.stopRecording()
                    if (System.getenv("JOINTO_MUSIC_DEBUG") != null) println("JOINTO_MUSIC rec ${hits.size} ${MusicPlayer.project?.id}")
                    val pr = MusicPlayer.project
                    if (pr != null && hits.isNotEmpty()) ui {
                        // Geri çağrı yoksa kayıt doğrudan MusicLive'a işlenir.
                        val t = onRecorded
                        if (t != null) t(pr, hits) else MusicLive.commit(pr.id, hits)
                    }
                }
            }
            "loop" -> MusicPlayer.loopMute?.put(m.optString("id"), !m.optBoolean("on", true))
            "ping" -> send(io, JSONObject().put("t", "pong").put("ts", m.opt("ts") ?: 0))
            "pong" -> {
                // The echoed ts is the send time set by the ping thread, so the difference is the
                // round trip, clamped at 0.
                val ts = m.optLong("ts", 0)
                if (ts > 0) {
                    val rtt = (System.currentTimeMillis() - ts).toInt().coerceAtLeast(0)
                    ui { rttMs = rtt }
                }
            }
            "hello" -> {
                // A non-blank device name in hello replaces the name taken from the pairing.
                m.optString("device").takeIf { it.isNotBlank() }?.let { d -> ui { liveDevice = d } }
                val sid = m.optString("session")
                val p = MusicStore.bySession(sid)
                if (p == null) { send(io, JSONObject().put("t", "error").put("code", "unknown_session")); return }
                // Fetches each file the project uses through MusicSamples.get before the player
                // switches project.
                p.files().forEach { MusicSamples.get(it) }
                // Calls setProject only when a different project is loaded, so reconnecting to the
                // current session does not set it again.
                if (MusicPlayer.project?.id != p.id) MusicPlayer.setProject(p)
                MusicPlayer.ensure()
                onLiveSession?.let { t -> ui { t(p) } }
                // The reply reports how many pads have a file assigned.
                send(io, JSONObject().put("t", "ready").put("session", sid)
                    .put("pads", p.pads.count { it.file != null }))
            }
            // Telefondan gelen tempo ve çalma/durdurma.
            "transport" -> {
                if (m.has("bpm")) {
                    val b = m.optDouble("bpm", 0.0)
                    // Ignores tempos outside 30 to 300 BPM. A valid tempo goes to onTempo on the
                    // UI thread, or else straight into the current project.
                    if (b in 30.0..300.0) {
                        val t = onTempo
                        if (t != null) {
                            ui { t(b) }
                        } else {
                            MusicPlayer.project?.bpm = b
                        }
                    }
                }
                // play true starts at bar times barSec seconds; for example, bar 2 with barSec 2.0
                // starts at 4.0. play present but false stops playback, and a missing play key
                // leaves the transport alone.
                if (m.optBoolean("play", false)) {
                    val p = MusicPlayer.project
                    val bar = m.optDouble("bar", 0.0).coerceAtLeast(0.0)
                    // With no project loaded, playback starts at 0.
                    ui { MusicPlayer.play(p?.let { bar * it.barSec } ?: 0.0) }
                } else if (m.has("play")) ui { MusicPlayer.stop() }
            }
        }
    }
}
