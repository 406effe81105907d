package com.dorviren.jointo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.EnumSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP transport over streamable HTTP, bound to loopback only. Every request carries a Bearer
 * token; the Host/Origin checks reject DNS-rebinding and cross-origin browser requests. HTTP
 * sessions are keyed by the `Mcp-Session-Id` issued on `initialize`.
 *
 * Discovery: while the server runs, mcp.json holds url, port, pid and token; when stopped it
 * holds port=0 and the token.
 */
object McpHttp {

    @Volatile private var server: HttpServer? = null
    private var hookAdded = false
    @Volatile var port: Int = 0; private set
    @Volatile var token: String = ""; private set
    @Volatile var error: String? = null; private set
    val running: Boolean get() = server != null
    val url: String get() = "http://127.0.0.1:$port/mcp"

    val configFile: File get() = File(AppDirs.data, "mcp.json")

    /** Persisted switch: turning it on starts the server, turning it off stops it. */
    var enabled: Boolean
        get() = Prefs.of("jointo").getBoolean("mcp.enabled", true)
        set(v) { Prefs.of("jointo").put("mcp.enabled", v); if (v) start() else stop() }

    /** Current connection config; null when the file is missing or malformed. */
    private fun readConfig(): JSONObject? =
        try { JSONObject(configFile.readText()) } catch (_: Throwable) { null }

    /** 24 random bytes → URL-safe token. */
    private fun newToken(): String = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Reuses the last port when possible; falls back to an ephemeral port if it can't be bound. */
    @Synchronized
    fun start(): Boolean {
        if (server != null) return true
        // A fresh token is made on every start, so clients holding the previous token get 401
        // until they re-read mcp.json.
        token = newToken()
        // The saved port is reused only if it lies in 1024..65535 and still binds. Otherwise
        // bind(0) lets the OS pick a free port.
        val srv = Prefs.of("jointo").getInt("mcp.port", 0).let { if (it in 1024..65535) bind(it) else null } ?: bind(0)
        // Bind failure still rewrites mcp.json. With server null it records port=0 and the new
        // token.
        if (srv == null) { error = "bind"; writeConfig(); return false }
        srv.createContext("/mcp") { try { handle(it) } catch (e: Throwable) {
            System.err.println("Jointo MCP HTTP: $e")
            runCatching { it.sendResponseHeaders(500, -1); it.close() }
        } }
        // Daemon threads don't keep the JVM alive. A streaming request holds one of the 4 threads
        // for its whole run.
        srv.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "jointo-mcp").apply { isDaemon = true } }
        srv.start(); server = srv
        // Read back from the socket, because bind(0) only learns the real port here.
        port = srv.address.port; error = null
        Prefs.of("jointo").put("mcp.port", port)
        writeConfig()
        // On exit, rewrite mcp.json as stopped.
        if (!hookAdded) { hookAdded = true; Runtime.getRuntime().addShutdownHook(Thread { runCatching { if (server != null) { server = null; writeConfig() } } }) }
        return true
    }

    @Synchronized
    fun stop() {
        server?.stop(0); (server?.executor as? ExecutorService)?.shutdown(); server = null
        writeConfig()        // port=0 + token
    }

    @Synchronized
    fun rotateToken(): String { token = newToken(); writeConfig(); return token }

    private fun bind(p: Int): HttpServer? = try {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), p), 16)
    } catch (_: Throwable) { null }

    /**
     * Atomic write through a temporary file restricted to the owner. The stopped state carries
     * port=0 and the token.
     */
    private fun writeConfig() {
        try {
            // The protocol value matches the MCP-Protocol-Version header that Link sends.
            val obj = JSONObject().put("token", token).put("version", McpServer.version).put("protocol", "2025-06-18")
            if (server != null) obj.put("url", url).put("port", port).put("pid", ProcessHandle.current().pid())
            else obj.put("port", 0)
            configFile.parentFile.mkdirs()
            val tmp = File(configFile.parentFile, "mcp.json.tmp")
            tmp.delete()                                // createFile fails if the file exists — stale tmp must go
            // The file is created empty and restricted before the token is written, so the secret
            // never sits in a file with default permissions.
            Files.createFile(tmp.toPath())
            restrictToOwner(tmp.toPath())
            tmp.writeText(obj.toString(2))
            Files.move(tmp.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // Applied again to the target after the move.
            restrictToOwner(configFile.toPath())
        } catch (e: Throwable) { System.err.println("Jointo MCP: mcp.json yazılamadı: $e") }
    }

    /** File whose content will be a secret: only the current user may read. */
    fun restrictToOwner(p: Path): String {
        // A null view means no ACL support, and the POSIX branch runs instead. On Windows the
        // POSIX call throws, and the result is "none".
        val acl = if (AppDirs.isWindows) Files.getFileAttributeView(p, AclFileAttributeView::class.java) else null
        if (acl != null) {
            // Replaces every existing entry with one ALLOW entry for the file's owner.
            acl.setAcl(listOf(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(Files.getOwner(p))
                .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                .build()))
            return "acl"
        }
        return try {                                    // read and write for the owner only
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"))
            "posix"
        } catch (_: Throwable) { "none" }
    }

    // ---------- HTTP ----------

    private fun send(ex: HttpExchange, code: Int, body: String?, type: String = "application/json") {
        val out = body?.toByteArray(Charsets.UTF_8)
        // Content-Type is set only when there is a body.
        out?.let { ex.responseHeaders.set("Content-Type", "$type; charset=utf-8") }
        // sendResponseHeaders(-1) = no body, and closing MUST follow.
        ex.sendResponseHeaders(code, out?.size?.toLong() ?: -1)
        if (out != null) ex.responseBody.use { it.write(out) }
        ex.close()
    }

    /**
     * The id is null because the failing request's id is not read.
     */
    private fun rpcError(code: Int, msg: String): String =
        JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
            .put("error", JSONObject().put("code", code).put("message", msg)).toString()

    private fun handle(ex: HttpExchange) {
        // DNS rebinding: only loopback Host names are accepted.
        val host = ex.requestHeaders.getFirst("Host")?.substringBeforeLast(':')?.trim('[', ']')?.lowercase()
        if (host != null && host != "127.0.0.1" && host != "localhost" && host != "::1")
            return send(ex, 403, """{"error":"forbidden host"}""")
        val origin = ex.requestHeaders.getFirst("Origin")        // browser and cross-site → rejected
        if (origin != null) {
            val oh = runCatching { URI(origin).host?.lowercase() }.getOrNull()
            // The literal Origin "null" is let through. An unparseable origin gives oh=null and is
            // rejected. The origin's port is not checked.
            if (origin != "null" && oh != "127.0.0.1" && oh != "localhost")
                return send(ex, 403, """{"error":"forbidden origin"}""")
        }
        val auth = ex.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        // MessageDigest.isEqual compares without returning early on the first differing byte.
        if (auth == null || !MessageDigest.isEqual(auth.toByteArray(), token.toByteArray())) {
            ex.responseHeaders.set("WWW-Authenticate", """Bearer realm="jointo"""")
            // A token in the query string is never accepted; tell the client why authorization failed.
            val urlToken = ex.requestURI.rawQuery?.split('&')?.any { it.startsWith("token=") } == true
            return send(ex, 401, JSONObject().put("error", if (urlToken)
                "the token is not accepted in the URL; send it as 'Authorization: Bearer <token>' (see ${configFile.name})"
            else
                "missing or wrong token (see ${configFile.name})").toString())
        }
        val sid = ex.requestHeaders.getFirst("Mcp-Session-Id")
        // Only POST and DELETE are served. Other methods get 405 with an Allow header.
        when (ex.requestMethod) {
            "DELETE" -> {
                if (sid == null) return send(ex, 400, rpcError(-32000, "Bad Request: Mcp-Session-Id header is required"))
                if (McpServer.find(sid) == null) return send(ex, 404, null)
                McpServer.endSession(sid)
                send(ex, 200, null)
            }
            "POST" -> {
                // Cap the read so a client can't exhaust memory.
                val body = ex.requestBody.use { it.readNBytes(64 * 1024 * 1024) }.toString(Charsets.UTF_8)
                // Unparseable JSON gives msgs=null. The body still goes to handleRaw, which
                // answers it.
                val msgs = runCatching {
                    val b = body.trim(); if (b.startsWith("[")) JSONArray(b) else JSONObject(b)
                }.getOrNull()
                // An initialize anywhere in a batch starts a new session.
                val init = when (msgs) {
                    is JSONObject -> msgs.optString("method") == "initialize"
                    is JSONArray -> (0 until msgs.length()).any { msgs.optJSONObject(it)?.optString("method") == "initialize" }
                    else -> false
                }
                // On initialize any incoming Mcp-Session-Id is ignored, and a new id is returned
                // in the response header.
                val session: McpSession = if (init) {
                    // A new session per initialize, with the profiles from the request header.
                    McpServer.newSession().also {
                        // If the header is absent or unparseable, the session keeps its default
                        // profiles.
                        McpProfiles.parse(ex.requestHeaders.getFirst(PROFILE_HEADER))?.let { p -> it.profiles = p }
                        ex.responseHeaders.set("Mcp-Session-Id", it.id)
                    }
                } else if (sid == null) {
                    return send(ex, 400, rpcError(-32000, "Bad Request: Mcp-Session-Id header is required (call initialize first)"))
                } else McpServer.find(sid)
                    ?: return send(ex, 404, rpcError(-32001, "Session not found: initialize a new session"))
                val accept = ex.requestHeaders.getFirst("Accept")
                // Progress is streamed over SSE when the client accepts it and the request wants it.
                if (accept?.contains("text/event-stream") == true && McpServer.wantsProgress(msgs))
                    return stream(ex, session, body)
                val res = McpServer.handleRaw(body, session)
                // Pending notifications go out with the response as SSE when the client accepts it.
                val pend = McpServer.drain(session)
                val carry = pend.isNotEmpty() && accept?.contains("text/event-stream") == true
                when {
                    // 202 means there is no JSON-RPC response and nothing to carry, e.g. the body
                    // held only notifications.
                    res == null && !carry -> send(ex, 202, null)
                    // The notifications come first and the response is the last event. A null
                    // response gives a stream of notifications only.
                    carry -> send(ex, 200, (pend + listOfNotNull(res)).joinToString("") { "event: message\ndata: $it\n\n" }, "text/event-stream")
                    else -> send(ex, 200, res, "application/json")
                }
            }
            else -> { ex.responseHeaders.set("Allow", "POST, DELETE"); send(ex, 405, null) }
        }
    }

    /** Single POST → SSE: progress notifications first, then the response event (same connection). */
    private fun stream(ex: HttpExchange, session: McpSession, body: String) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        // Length 0 selects chunked transfer.
        ex.sendResponseHeaders(200, 0)      // chunked — length unknown
        val out = ex.responseBody
        // Serializes writes from the sink, which may be called from another thread, with the final
        // writes below.
        val lock = Any()
        val prev = session.sink             // restored after the run
        // Write failures are swallowed so a disconnected client doesn't abort the running call.
        session.sink = { m -> runCatching { synchronized(lock) { out.write("event: message\ndata: $m\n\n".toByteArray()); out.flush() } } }
        try {
            val res = McpServer.handleRaw(body, session)
            // Restored before draining, so notifications from here on are queued and sent in order
            // below. The finally block restores it again if handleRaw throws.
            session.sink = prev
            // First the pending notifications, then the response event.
            for (n in McpServer.drain(session)) runCatching { synchronized(lock) { out.write("event: message\ndata: $n\n\n".toByteArray()); out.flush() } }
            if (res != null) runCatching { synchronized(lock) { out.write("event: message\ndata: $res\n\n".toByteArray()); out.flush() } }
        } finally { session.sink = prev; runCatching { out.close() }; ex.close() }
    }

    // ---------- local client (forward-proxy: --mcp → running instance) ----------

    /** HTTP client link to a running instance; keeps the `Mcp-Session-Id` the instance issues. */
    class Link(val url: String, val token: String) {
        /**
         * The connect timeout is fixed at 2 s. The per-request timeout is set in request().
         */
        private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
        @Volatile var session: String? = null
        private fun request(body: String, timeout: Long): HttpRequest {
            val b = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(timeout))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .header("Authorization", "Bearer $token")
                .header("MCP-Protocol-Version", "2025-06-18")
                .also { s -> session?.let { s.header("Mcp-Session-Id", it) } }
            // The CLI's profile, if any, is passed on to the instance.
            McpProfiles.cli?.let { b.header(PROFILE_HEADER, it) }
            return b.POST(HttpRequest.BodyPublishers.ofString(body)).build()
        }
        /**
         * One JSON-RPC line → each message of the response, passed to [onMsg]. Handles both a
         * single application/json body and a text/event-stream body.
         */
        fun post(body: String, timeoutSec: Long = 600, onMsg: (String) -> Unit) {
            // ofLines delivers events as they arrive, so progress reaches onMsg before the final
            // response.
            val r = http.send(request(body, timeoutSec), HttpResponse.BodyHandlers.ofLines())
            r.headers().firstValue("Mcp-Session-Id").ifPresent { session = it }
            // The body is closed so the connection is released.
            if (r.statusCode() == 202) { r.body().close(); return }   // notifications and the like
            if (r.statusCode() != 200) {
                val detail = r.body().use { it.toList().joinToString("\n") }.take(200)
                throw LinkError(r.statusCode(), "HTTP ${r.statusCode()}: $detail")
            }
            val type = r.headers().firstValue("Content-Type").orElse("")
            r.body().use { lines ->
                if (!type.startsWith("text/event-stream")) return onMsg(lines.toList().joinToString("\n"))
                // SSE: data lines are joined until a blank line ends the event.
                val cur = StringBuilder()
                // Several data lines in one event are joined with '\n'. "event:" and other fields
                // are ignored.
                for (line in lines) when {
                    line.startsWith("data:") -> {
                        if (cur.isNotEmpty()) cur.append('\n')
                        // trimStart drops all leading whitespace, not just one space.
                        cur.append(line.removePrefix("data:").trimStart())
                    }
                    line.isBlank() && cur.isNotEmpty() -> { onMsg(cur.toString()); cur.clear() }
                }
                // A last event not followed by a blank line is still delivered.
                if (cur.isNotEmpty()) onMsg(cur.toString())
            }
        }
        /** Whole-response variant: the collected messages, in order. */
        fun post(body: String, timeoutSec: Long = 600): List<String> {
            val r = http.send(request(body, timeoutSec), HttpResponse.BodyHandlers.ofString())
            r.headers().firstValue("Mcp-Session-Id").ifPresent { session = it }
            if (r.statusCode() == 202) return emptyList()
            if (r.statusCode() != 200) throw LinkError(r.statusCode(), "HTTP ${r.statusCode()}: ${r.body().take(200)}")
            if (!r.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"))
                return listOf(r.body())
            val out = mutableListOf<String>(); val cur = StringBuilder()
            // With CRLF a blank line becomes "\r", which isBlank still treats as the end of an
            // event.
            for (line in r.body().split('\n')) when {
                line.startsWith("data:") -> {
                    if (cur.isNotEmpty()) cur.append('\n')
                    cur.append(line.removePrefix("data:").trimStart())
                }
                line.isBlank() && cur.isNotEmpty() -> { out += cur.toString(); cur.clear() }
            }
            if (cur.isNotEmpty()) out += cur.toString()
            return out
        }
        /** Pings the instance without the stored session id; true on 200 or 400, false on any failure. */
        fun alive(): Boolean = try {
            // Clearing the id makes the probe unable to touch an existing session. The finally
            // block puts it back even on failure.
            val keep = session; session = null         // stored id isn't sent, then is restored
            try {
                val r = http.send(request("""{"jsonrpc":"2.0","id":"probe","method":"ping"}""", 3), HttpResponse.BodyHandlers.discarding())
                // A 400 counts as alive because a ping without a session id is still answered by
                // this server's handler.
                r.statusCode() in setOf(200, 400)      // 400 = no session id, but the instance answered
            } finally { session = keep }
        } catch (_: Throwable) { false }
    }

    /** HTTP error that carries the status code. */
    class LinkError(val status: Int, msg: String) : IOException(msg)

    /** Request header carrying the profile the `--mcp` CLI forwards to a running app. */
    const val PROFILE_HEADER = "X-Jointo-Profile"

    /**
     * Link to the running instance described by mcp.json. Returns null when mcp.json is missing or
     * malformed, has no url, its pid is missing, our own or not alive, or the instance doesn't answer.
     */
    fun discover(): Link? {
        val conf = readConfig() ?: return null
        val u = conf.optString("url", "")
        if (u.isEmpty()) return null
        // Require another live process, then the HTTP check.
        val pid = conf.optLong("pid", -1)
        // A pid <= 0 means absent. Our own pid is excluded so an instance never links to itself. A
        // pid with no live process is rejected.
        if (pid <= 0 || pid == ProcessHandle.current().pid() || ProcessHandle.of(pid).map { it.isAlive }.orElse(false).not()) return null
        // A missing token becomes "", which then fails authorization and makes alive() false.
        return Link(url = u, token = conf.optString("token")).takeIf { it.alive() }
    }

    fun launcherPath(): String {
        val cmd = ProcessHandle.current().info().command().orElse("")
        // If the process runs under a JVM binary (java, javaw.exe), the command is the JVM and not
        // the launcher, so the install path is used instead.
        if (cmd.isNotEmpty() && !File(cmd).name.lowercase().startsWith("java")) return cmd
        return when {
            AppDirs.isMac -> "/Applications/Jointo.app/Contents/MacOS/Jointo"
            AppDirs.isWindows -> "C:\\Program Files\\Jointo\\Jointo.exe"
            else -> "/opt/jointo/bin/Jointo"
        }
    }

    /** Drop-in for Claude Desktop's `claude_desktop_config.json` (stdio, --mcp). */
    fun claudeDesktopConfig(): String = JSONObject().put("mcpServers",
        JSONObject().put("jointo", JSONObject().put("command", launcherPath()).put("args", JSONArray().put("--mcp")))
    ).toString(2)

    /** Command that registers the stdio server with the Claude Code CLI. */
    fun claudeCodeCommand(): String = "claude mcp add jointo -- \"${launcherPath()}\" --mcp"

    /** HTTP variant snippet (in case the client supports HTTP MCP). */
    fun httpSnippet(): String = JSONObject()
        .put("url", url).put("headers", JSONObject().put("Authorization", "Bearer $token"))
        .toString(2)
}
