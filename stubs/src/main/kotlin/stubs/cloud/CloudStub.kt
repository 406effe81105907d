// Stand-in for the program's cloud server, which cannot be had. It serves the same HTTP API under
// /api/v1 on 127.0.0.1 with the JDK's HttpServer: accounts, project and film sync, shares,
// document shares, classes, rooms, invitations, audio sessions and the TTS dictionary. State lives
// in memory and is saved to JSON files in a data folder. Sign-in is a plain stand-in; Pro is never
// active unless a test calls setProForTest.
package stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Starts the stand-in: port from the first argument or JOINTO_STUB_PORT (8787), data folder from
 *  the second argument or JOINTO_STUB_DATA (./stub-data). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
        ?: System.getenv("JOINTO_STUB_PORT")?.toIntOrNull() ?: 8787
    val data = File(args.getOrNull(1) ?: System.getenv("JOINTO_STUB_DATA") ?: "stub-data")
    val stub = CloudStub(port, data).start()
    println("Jointo cloud stand-in: http://127.0.0.1:${stub.port}${CloudStub.PREFIX}  (data: ${data.absolutePath})")
    println("Point the program at it with JOINTO_API=http://127.0.0.1:${stub.port}${CloudStub.PREFIX}")
}

/** An error answer: [status], a machine [code] and, for 422, the [field] it belongs to. */
class ApiError(val status: Int, val code: String, val field: String? = null) : Exception(code)

/** The HTTP server: routes each request under [PREFIX] to the API files of this package. */
class CloudStub(private val requestedPort: Int, dataDir: File) {
    val db = Db(dataDir)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val relay = Relay(this)
    private val routes = ArrayList<Route>()

    class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

    val port: Int get() = server?.address?.port ?: requestedPort

    init {
        AccountApi(this).register()
        SyncApi(this).register()
        ShareApi(this).register()
        ClassApi(this).register()
        RoomApi(this).register()
    }

    /** Adds a route; [path] is relative to [PREFIX] and `{x}` matches one path segment. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        val rx = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, rx, handler)
    }

    fun start(): CloudStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50)
        s.createContext(PREFIX) { ex -> handle(ex) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        relay.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        relay.stop()
        pool?.shutdownNow()
        synchronized(db) { db.save() }
    }

    /** Grants Pro to the account with [email]. Only tests call this; no request reaches it. */
    fun setProForTest(email: String) = synchronized(db) {
        val u = db.users.values.firstOrNull { it.optString("email") == email.trim().lowercase() }
            ?: error("no account $email")
        u.put("pro_granted", true)
        db.save()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestURI.rawPath.removePrefix(PREFIX).ifEmpty { "/" }
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
                ?.takeIf { ex.requestMethod == "POST" }?.uppercase() ?: ex.requestMethod.uppercase()
            val body = ex.requestBody.use { it.readNBytes(MAX_BODY + 1) }
            if (body.size > MAX_BODY) throw ApiError(413, "too_large")
            var found: Route? = null
            var groups: List<String> = emptyList()
            var pathKnown = false
            for (r in routes) {
                val m = r.pattern.matchEntire(raw) ?: continue
                pathKnown = true
                if (r.method == method) { found = r; groups = m.groupValues.drop(1).map(::decode); break }
            }
            if (found == null) throw ApiError(if (pathKnown) 405 else 404, if (pathKnown) "method_not_allowed" else "not_found")
            val call = Call(this, ex, method, raw, groups, body)
            // One lock for the whole state keeps every request atomic; downloads stream outside it.
            synchronized(db) { found.handler(call) }
        } catch (e: ApiError) {
            Reply.error(e)
        } catch (e: org.json.JSONException) {
            Reply.error(ApiError(422, "bad_json", "body"))
        } catch (e: Exception) {
            System.err.println("stub: ${ex.requestMethod} ${ex.requestURI}: $e")
            Reply.json(500, JSONObject().put("message", "server_error"))
        }
        send(ex, reply)
    }

    private fun send(ex: HttpExchange, r: Reply) {
        try {
            for ((k, v) in r.headers) ex.responseHeaders.add(k, v)
            ex.responseHeaders.add("Content-Type", r.type)
            val file = r.file
            if (file != null) {
                ex.sendResponseHeaders(r.status, file.length().takeIf { it > 0 } ?: -1)
                if (file.length() > 0) ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                val b = r.body
                // -1 means no body; 0 would mean chunked.
                ex.sendResponseHeaders(r.status, if (b.isEmpty()) -1 else b.size.toLong())
                if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
            }
        } catch (_: Exception) {
        } finally { ex.close() }
    }

    companion object {
        const val PREFIX = "/api/v1"
        const val QUOTA = 1_073_741_824L
        const val MAX_BODY = 512 * 1024 * 1024
        private fun decode(s: String) = java.net.URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
    }
}
