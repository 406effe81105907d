/*
 * Uploads a video file to YouTube after an OAuth 2.0 authorization-code sign-in with PKCE. config
 * finds the client credentials, and signIn runs a loopback HTTP server, opens the consent page and
 * waits for the redirect. It then exchanges the code for a token that is written to the data
 * directory. uploadSaved loads that token, renews it through refresh only once it has expired, and
 * hands the access token to upload, which opens a resumable session and sends the file in chunks.
 * All requests share one lazily built HttpClient that never follows redirects, so upload receives
 * 308 replies itself and reads them as progress reports.
 */
package com.dorviren.jointo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * YouTube'a (OAuth 2.0 + PKCE, resumable upload) doğrudan yükleme. İstemci kimliği+gizlisi şu sırayla
 * aranır: JOINTO_YT_CLIENT_ID/_SECRET · -Djointo.youtube.clientId/clientSecret · veri dizinindeki
 * youtube.json ("installed" nesnesi içeren client_secret.json biçimi de kabul edilir).
 */
object YouTube {
    const val SCOPE = "https://www.googleapis.com/auth/youtube.upload"
    /**
     * These endpoints are mutable and are read at call time, so every request uses whatever value
     * they hold at that moment.
     */
    var authUrl = "https://accounts.google.com/o/oauth2/v2/auth"; var tokenUrl = "https://oauth2.googleapis.com/token"
    var uploadUrl = "https://www.googleapis.com/upload/youtube/v3/videos"

    /**
     * source records which lookup succeeded: "env", "property" or "file"; a null clientSecret
     * makes form leave client_secret out of token requests.
     */
    class Config(val clientId: String, val clientSecret: String?, val source: String)

    /** İstemci kimliğini ortamdan, sistem özelliklerinden ya da youtube.json'dan okur; bulunamazsa null. */
    fun config(dataDir: File = AppDirs.data, env: (String) -> String? = System::getenv): Config? {
        /**
         * A blank id counts as absent and falls through to the next source; a blank secret becomes
         * null.
         */
        env("JOINTO_YT_CLIENT_ID")?.takeIf { it.isNotBlank() }?.let { return Config(it.trim(), env("JOINTO_YT_CLIENT_SECRET")?.trim()?.takeIf { v -> v.isNotBlank() }, "env") }
        System.getProperty("jointo.youtube.clientId")?.takeIf { it.isNotBlank() }?.let { return Config(it.trim(), System.getProperty("jointo.youtube.clientSecret")?.takeIf { v -> v.isNotBlank() }, "property") }
        val f = File(dataDir, "youtube.json")
        /**
         * A parse failure is printed and the lookup then falls through to null; a file with an
         * empty client_id also gives null, but without a message.
         */
        if (f.isFile) runCatching {
            val o = JSONObject(f.readText())
            // Accepts both the flat form and a client_secret.json whose fields sit inside
            // "installed".
            val inst = o.optJSONObject("installed") ?: o
            val id = inst.optString("client_id").trim()
            if (id.isNotEmpty()) return Config(id, inst.optString("client_secret").trim().ifEmpty { null }, "file")
        }.onFailure { System.err.println("Jointo: youtube.json okunamadı: $it") }
        return null
    }

    /**
     * Re-runs the whole lookup, including the file read, on every access.
     */
    val configured get() = config() != null

    // ── PKCE ──
    fun verifier(rnd: SecureRandom = SecureRandom()): String = ByteArray(48).also { rnd.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) } // 64 karakter
    /**
     * The S256 challenge is the base64url SHA-256 of the ASCII verifier, 43 characters for the
     * 32-byte digest; it is already URL-safe, so authorizeUrl does not encode it.
     */
    fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /** Tarayıcıda açılacak rıza adresi. */
    fun authorizeUrl(c: Config, redirect: String, verifier: String, state: String): String =
        "$authUrl?client_id=${enc(c.clientId)}&redirect_uri=${enc(redirect)}&response_type=code" +
        "&scope=${enc(SCOPE)}&code_challenge=${challenge(verifier)}&code_challenge_method=S256" +
        "&state=${enc(state)}&access_type=offline&prompt=consent"

    // ── HTTP (JDK HttpClient) ──
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NEVER).build() }

    /**
     * Pairs with a null value are dropped, so ("client_secret" to null) leaves no trace in the
     * body.
     */
    private fun form(vararg kv: Pair<String, String?>) = kv.filter { it.second != null }
        .joinToString("&") { "${enc(it.first)}=${enc(it.second!!)}" }

    /**
     * expiresAt is epoch milliseconds and already a minute early, as set in parseToken.
     */
    class Token(val access: String, val refresh: String?, val expiresAt: Long)

    private fun tokenFile(dataDir: File = AppDirs.data) = File(dataDir, "youtube-token.json")

    fun saveToken(t: Token, dataDir: File = AppDirs.data) {
        val f = tokenFile(dataDir)
        /**
         * A missing refresh token is stored as JSON null; loadToken turns a blank or missing
         * refresh_token back into null.
         */
        f.writeText(JSONObject().put("refresh_token", t.refresh ?: JSONObject.NULL).put("access_token", t.access)
            .put("expires_at", t.expiresAt).toString())
        /**
         * Clears read and write for everyone, then grants them back to the owner only; failures to
         * change permissions are ignored.
         */
        runCatching { f.setReadable(false, false); f.setReadable(true, true); f.setWritable(false, false); f.setWritable(true, true) }
    }

    /**
     * A missing file or a bad JSON body gives null rather than an exception.
     */
    fun loadToken(dataDir: File = AppDirs.data): Token? = runCatching {
        val o = JSONObject(tokenFile(dataDir).readText())
        Token(o.optString("access_token"), o.optString("refresh_token").takeIf { it.isNotBlank() }, o.optLong("expires_at"))
    }.getOrNull()

    fun signOut(dataDir: File = AppDirs.data) { tokenFile(dataDir).delete() }
    /**
     * Only a saved refresh token counts as signed in, because an access token alone cannot be
     * renewed.
     */
    val signedIn get() = loadToken()?.refresh != null

    /**
     * An "error" field is raised even inside a 2xx body. When the reply omits refresh_token, the
     * old one is kept. With expires_in 3600, expiresAt = now + 3,600,000 − 60,000, so the token is
     * renewed after 59 minutes.
     */
    private fun parseToken(body: String, oldRefresh: String? = null): Token {
        val o = JSONObject(body)
        if (o.has("error")) throw IllegalStateException(o.optString("error_description", o.optString("error")))
        val access = o.getString("access_token")
        val refresh = o.optString("refresh_token").takeIf { it.isNotBlank() } ?: oldRefresh
        return Token(access, refresh, System.currentTimeMillis() + o.optLong("expires_in", 3600) * 1000 - 60_000)
    }

    /**
     * Only performs the exchange; signIn saves the result.
     */
    fun exchange(c: Config, code: String, verifier: String, redirect: String): Token {
        val r = http.send(HttpRequest.newBuilder(URI(tokenUrl)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form("client_id" to c.clientId, "client_secret" to c.clientSecret,
                "code" to code, "code_verifier" to verifier, "grant_type" to "authorization_code", "redirect_uri" to redirect)))
            .build(), HttpResponse.BodyHandlers.ofString())
        if (r.statusCode() !in 200..299) throw IllegalStateException("token ${r.statusCode()}: ${r.body().take(200)}")
        return parseToken(r.body())
    }

    fun refresh(c: Config, t: Token): Token {
        // A still-valid token is returned as is, with no request and no save.
        if (t.expiresAt > System.currentTimeMillis()) return t
        val rt = t.refresh ?: throw IllegalStateException("yenileme belirteci yok")
        val r = http.send(HttpRequest.newBuilder(URI(tokenUrl)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form("client_id" to c.clientId, "client_secret" to c.clientSecret,
                "refresh_token" to rt, "grant_type" to "refresh_token"))).build(), HttpResponse.BodyHandlers.ofString())
        if (r.statusCode() !in 200..299) throw IllegalStateException("refresh ${r.statusCode()}: ${r.body().take(200)}")
        // The renewed token is saved to the default data directory.
        return parseToken(r.body(), rt).also(::saveToken)
    }

    /**
     * Tarayıcıyı açar, loopback'te kodu karşılar, belirteci kaydeder. open: OAuth adresini tarayıcıda
     * açan işlev (varsayılan Shell.openUrl).
     */
    fun signIn(c: Config, open: (String) -> Unit = { Shell.openUrl(it) }, timeoutSec: Long = 300): Token {
        // Port 0 picks a free port, and binding to the loopback address keeps the callback local.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // state is the first 16 characters of a second, independent verifier.
        val verifier = verifier(); val state = verifier().take(16)
        val redirect = "http://127.0.0.1:${server.address.port}/cb"
        // With capacity 1, offer fails silently once a map is waiting, so only the first callback
        // reaches signIn.
        val q = ArrayBlockingQueue<Map<String, String>>(1)
        // Query parts without '=' are skipped, and a repeated key keeps its last value.
        server.createContext("/cb") { ex ->
            val qs = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            // ok only chooses the page text; signIn repeats the state and code checks on the
            // queued map.
            val ok = qs["code"] != null && qs["state"] == state
            val body = "<!doctype html><meta charset=utf-8><title>Jointo</title><body style=\"font-family:sans-serif;text-align:center;padding:60px;color:#2B2140\"><h2>" +
                (if (ok) tr("Bağlandı. Jointo'ya dönebilirsin.") else tr("Bağlantı tamamlanmadı. Jointo'ya dön ve yeniden dene.")) + "</h2></body>"
            val b = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
            // The map is queued only after the page is written, so the browser always gets an
            // answer.
            q.offer(qs)
        }
        // The server starts before the browser opens, so an early redirect cannot be missed.
        server.start()
        try {
            open(authorizeUrl(c, redirect, verifier, state))
            // poll gives null after timeoutSec; finally stops the server on success, timeout or
            // error.
            val qs = q.poll(timeoutSec, TimeUnit.SECONDS) ?: throw IllegalStateException(tr("Süre doldu"))
            if (qs["state"] != state) throw IllegalStateException("state")
            // Without a code, the server's error parameter becomes the message.
            val code = qs["code"] ?: throw IllegalStateException(qs["error"] ?: "code")
            return exchange(c, code, verifier, redirect).also(::saveToken)
        } finally { server.stop(0) }
    }

    // ── Yükleme ──
    enum class Privacy(val key: String, private val tl: String) { PRIVATE("private", "Özel"), UNLISTED("unlisted", "Liste dışı"), PUBLIC("public", "Herkese açık");
        /**
         * The label is translated on every read.
         */
        val label: String get() = tr(tl) }

    class Meta(val title: String, val description: String = "", val tags: List<String> = emptyList(),
               val privacy: Privacy = Privacy.PRIVATE, val forKids: Boolean = false) {
        /**
         * The title is cut to 100 characters and replaced by "Jointo" if blank. The description is
         * cut to 4,900 characters and the tags to the first 30, and the category is always "1".
         */
        fun toJson() = JSONObject()
            .put("snippet", JSONObject().put("title", title.take(100).ifBlank { "Jointo" })
                .put("description", description.take(4900)).put("tags", JSONArray(tags.take(30))).put("categoryId", "1"))
            .put("status", JSONObject().put("privacyStatus", privacy.key).put("selfDeclaredMadeForKids", forKids))
    }

    /** Video kimliğini döndürür. Parçalı (8 MB) sürekliliklidir; ilerleme 0..1 verilir. */
    fun upload(access: String, file: File, meta: Meta, chunk: Int = 8 shl 20, progress: (Float) -> Unit = {}): String {
        val len = file.length()
        val init = http.send(HttpRequest.newBuilder(URI("$uploadUrl?uploadType=resumable&part=snippet,status"))
            .header("Authorization", "Bearer $access").header("Content-Type", "application/json; charset=UTF-8")
            .header("X-Upload-Content-Type", "video/mp4").header("X-Upload-Content-Length", len.toString())
            .POST(HttpRequest.BodyPublishers.ofString(meta.toJson().toString())).build(), HttpResponse.BodyHandlers.ofString())
        if (init.statusCode() !in 200..299) throw IllegalStateException("upload init ${init.statusCode()}: ${init.body().take(300)}")
        // All chunk PUTs go to the session URL that the server returns in Location.
        val session = init.headers().firstValue("Location").orElseThrow { IllegalStateException("Location yok") }
        var pos = 0L
        RandomAccessFile(file, "r").use { raf ->
            var guard = 0 // ilerlemeyen sunucuya karşı sonsuz döngü sınırı
            // guard caps the loop at 100,000 requests against a server that never advances pos.
            while (pos < len && guard++ < 100_000) {
                // For a 20,971,520-byte file with 8,388,608-byte chunks, the ranges are 0–8388607,
                // 8388608–16777215, then 4,194,304 bytes from 16777216 to 20971519.
                val n = minOf(chunk.toLong(), len - pos).toInt()
                // Seeking to pos each time lets a chunk restart wherever the server last
                // confirmed.
                val buf = ByteArray(n); raf.seek(pos); raf.readFully(buf)
                val r = http.send(HttpRequest.newBuilder(URI(session)).header("Authorization", "Bearer $access")
                    .header("Content-Range", "bytes $pos-${pos + n - 1}/$len")
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(buf)).build(), HttpResponse.BodyHandlers.ofString())
                when (r.statusCode()) {
                    // The final reply carries the video resource, and its id is returned.
                    200, 201 -> { progress(1f); return JSONObject(r.body()).getString("id") }
                    308 -> {
                        val range = r.headers().firstValue("Range").orElse(null) // "bytes=0-8388607"
                        // "bytes=0-8388607" gives pos 8,388,608. Without a Range header pos stays
                        // put, and the same chunk is sent again.
                        pos = range?.substringAfter('-')?.toLongOrNull()?.plus(1) ?: pos
                        progress(pos.toFloat() / len)
                    }
                    else -> throw IllegalStateException("upload ${r.statusCode()}: ${r.body().take(300)}")
                }
            }
        }
        // Reached for an empty file, where the loop never runs, or when guard runs out.
        throw IllegalStateException("yükleme tamamlanmadı")
    }

    /** Kaydedilmiş oturumla yenileyip yükler. Video kimliğini döndürür. */
    fun uploadSaved(file: File, meta: Meta, progress: (Float) -> Unit = {}): String {
        val c = config() ?: throw IllegalStateException("YouTube yapılandırılmadı")
        // refresh needs the config to renew an expired token; a missing saved token fails before
        // any request.
        val tok = refresh(c, loadToken() ?: throw IllegalStateException("oturum yok"))
        // Uses the default 8 MB chunk size.
        return upload(tok.access, file, meta, progress = progress)
    }

    /**
     * Builds the short watch link from the returned id.
     */
    fun watchUrl(id: String) = "https://youtu.be/$id"
}
