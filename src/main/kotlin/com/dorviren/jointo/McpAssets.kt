package com.dorviren.jointo

import com.dorviren.jointo.A.str
import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asset library for MCP: import images / audio / video from an https URL or
 * base64, store them content-addressed under `mcp-assets` in the app data
 * directory, and hand them back as `asset:<id>` ids.
 *
 * Also a registry of exported files, served as `jointo://export/{id}` resources.
 */
object McpAssets {
    /** Size cap for imported assets. */
    const val MAX_BYTES = 50L * 1024 * 1024
    /** Redirect limit for URL downloads (SSRF hardening). */
    const val MAX_REDIRECTS = 3
    const val EMBED_MAX = 8L * 1024 * 1024
    const val PREFIX = "asset:"

    private val client: HttpClient by lazy {
        // NEVER — redirects are followed manually so every hop can be
        // re-checked; otherwise a redirect could bounce to a private
        // address (SSRF).
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build()
    }

    /** In-memory export registry: random token → file. */
    private val exports = java.util.concurrent.ConcurrentHashMap<String, File>()

    /** Directory for imported assets. */
    val dir: File get() = File(AppDirs.data, "mcp-assets").apply { mkdirs() }

    /**
     * Determine a supported format by content magic (never trust the
     * extension): (extension, MIME, kind).
     */
    fun sniff(b: ByteArray): Triple<String, String, String>? {
        // Compares ASCII bytes at offset i. Short input yields false instead of an index error.
        fun at(i: Int, s: String): Boolean =
            b.size >= i + s.length && s.indices.all { b[i + it] == s[it].code.toByte() }

        return when {
            // Images.
            b.size >= 8 && b[0] == 0x89.toByte() && at(1, "PNG") -> Triple("png", "image/png", "image")
            b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() ->
                Triple("jpg", "image/jpeg", "image")
            at(0, "GIF87a") || at(0, "GIF89a") -> Triple("gif", "image/gif", "image")
            at(0, "RIFF") && at(8, "WEBP") -> Triple("webp", "image/webp", "image")
            // Audio.
            at(0, "RIFF") && at(8, "WAVE") -> Triple("wav", "audio/wav", "audio")
            at(0, "OggS") -> Triple("ogg", "audio/ogg", "audio")
            // MP3 frame sync: 0xFF followed by a byte whose top three bits are set (11 set bits in
            // total).
            at(0, "ID3") || (b.size >= 2 && b[0] == 0xFF.toByte() && (b[1].toInt() and 0xE0) == 0xE0) ->
                Triple("mp3", "audio/mpeg", "audio")
            // ISO-BMFF: m4a/mp4/mov (ftyp at offset 4).
            at(4, "ftyp") -> when {
                // The ftyp brand at offset 8 decides the kind; any other brand is treated as mp4.
                at(8, "qt  ") -> Triple("mov", "video/quicktime", "video")
                at(8, "M4A ") || at(8, "M4B ") -> Triple("m4a", "audio/mp4", "audio")
                else -> Triple("mp4", "video/mp4", "video")
            }
            else -> null
        }
    }

    /** True if the address is loopback/link-local/private/ULA/reserved — i.e. local or internal services (SSRF). */
    fun isPrivate(a: InetAddress): Boolean {
        // Site-local covers 10/8, 172.16/12 and 192.168/16, plus fec0::/10 for IPv6.
        if (a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
            a.isSiteLocalAddress || a.isMulticastAddress
        ) return true
        val b = a.address
        // The JVM does not cover all reserved ranges itself (CGNAT 100.64/10,
        // 0.0.0.0/8, 240.0.0.0/4, 198.18/15) — block them as well.
        if (a is java.net.Inet4Address) {
            // Kotlin bytes are signed, so they are masked to 0–255 before comparing; 0xC0 would
            // otherwise read as -64.
            val b0 = b[0].toInt() and 0xFF
            val b1 = b[1].toInt() and 0xFF
            // b0 >= 240 also covers 255.255.255.255.
            return b0 == 0 || b0 >= 240 ||
                (b0 == 100 && b1 in 64..127) ||           // CGNAT
                (b0 == 192 && b1 == 0 && (b[2].toInt() and 0xFF) == 0) || // 192.0.0/24 IETF
                (b0 == 198 && b1 in 18..19)               // benchmark
        }
        if (a is java.net.Inet6Address) {
            // ULA fc00::/7.
            val b0 = b[0].toInt() and 0xFF
            // fc00::/7 means a first byte of 0xFC or 0xFD.
            if ((b0 and 0xFE) == 0xFC) return true
            // ::ffff:a.b.c.d and ::a.b.c.d — check the embedded IPv4 address as well.
            if ((0 until 10).all { b[it].toInt() == 0 }) {
                // `&&` binds tighter than `||`: this matches IPv4-mapped ::ffff:a.b.c.d or
                // IPv4-compatible ::a.b.c.d.
                val v4 = (b[10].toInt() and 0xFF) == 0xFF && (b[11].toInt() and 0xFF) == 0xFF ||
                    (b[10].toInt() == 0 && b[11].toInt() == 0)
                // Four bytes give an Inet4Address, so the IPv4 rules above apply to it.
                if (v4) return isPrivate(InetAddress.getByAddress(b.copyOfRange(12, 16)))
            }
        }
        return false
    }

    /** HTTP response: status, Location header, Content-Length (-1 if absent) and body stream. */
    class Resp(val status: Int, val location: String?, val length: Long, val body: InputStream)

    private fun open(u: URI): Resp {
        val r = client.send(
            HttpRequest.newBuilder(u)
                .timeout(java.time.Duration.ofSeconds(60))
                .header("User-Agent", "Jointo/${McpServer.version}")
                .GET().build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        return Resp(r.statusCode(), r.headers().firstValue("Location").orElse(null),
            r.headers().firstValueAsLong("Content-Length").orElse(-1L), r.body())
    }

    /** Validate a download URL: https only, no credentials, no private addresses. */
    fun checkUrl(
        u: URI,
        resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
    ) {
        // The scheme is compared case-insensitively; a missing scheme fails.
        if (u.scheme?.lowercase() != "https")
            throw OpsError("only https:// URLs are allowed (got '${u.scheme ?: "no scheme"}')")
        val host = u.host ?: throw OpsError("the URL has no host")
        if (u.userInfo != null) throw OpsError("URLs with user:password are not allowed")
        val addrs = try { resolve(host) } catch (e: Exception) { throw OpsError("cannot resolve '$host'") }
        // A single private address among the results rejects the host; an empty result is rejected
        // too.
        if (addrs.isEmpty() || addrs.any { isPrivate(it) })
            throw OpsError("refusing '$host': it resolves to a private, local or reserved address")
    }

    /** Download a file from an https URL (≤ 50 MB, ≤ 3 redirects, SSRF-validated on each hop), return the bytes. */
    fun fetch(url: String, opener: (URI) -> Resp = ::open, resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) }): ByteArray {
        var u = try { URI(url.trim()) } catch (e: Exception) { throw OpsError("invalid URL: $url") }
        var hops = 0
        while (true) {
            checkUrl(u, resolve)
            // OpsError from the opener passes through unchanged; any other failure is reported as
            // a download failure.
            val r = try { opener(u) } catch (e: OpsError) { throw e } catch (e: Exception) {
                throw OpsError("download failed: ${e.message ?: e.javaClass.simpleName}")
            }
            if (r.status in 300..399) {
                // A redirect's body is never read, so it is closed to release the connection.
                r.body.close()
                val loc = r.location ?: throw OpsError("redirect without a Location header")
                // Hops are counted before the new target is used, so the fourth redirect fails.
                if (++hops > MAX_REDIRECTS) throw OpsError("too many redirects (more than $MAX_REDIRECTS)")
                // Relative Location values resolve against the current URL. The loop then runs
                // checkUrl on the new target, so every hop is re-validated.
                u = u.resolve(loc)
                continue
            }
            if (r.status != 200) { r.body.close(); throw OpsError("download failed: HTTP ${r.status}") }
            // Content-Length is -1 when the header is absent, so this only rejects bodies that
            // declare an oversize length. The read below enforces the cap in every case.
            if (r.length > MAX_BYTES) { r.body.close(); throw OpsError("the file is larger than 50 MB") }
            return r.body.use { s ->
                val b = s.readNBytes((MAX_BYTES + 1).toInt())
                if (b.size > MAX_BYTES) throw OpsError("the file is larger than 50 MB")
                b
            }
        }
    }

    /** base64 or `data:…;base64,…` → bytes. */
    fun decode(data: String): ByteArray {
        // Drops the `data:…;base64` header and any line breaks, so wrapped base64 is measured and
        // decoded as one string.
        val s = data.trim().let { if (it.startsWith("data:")) it.substringAfter(',') else it }
            .filterNot { it.isWhitespace() }
        // Base64 text size of MAX_BYTES, plus one block.
        if (s.length > (MAX_BYTES / 3 + 2) * 4) throw OpsError("the data is larger than 50 MB")
        return try { Base64.getMimeDecoder().decode(s) }
            catch (e: Exception) { throw OpsError("'data' is not valid base64") }
    }

    /**
     * Store bytes, return (asset_id, file, (ext, mime, kind)).
     * Content-addressed: the id is the hash prefix; an optional name goes into a sidecar.
     */
    fun store(bytes: ByteArray, name: String?): Triple<String, File, Triple<String, String, String>> {
        if (bytes.isEmpty()) throw OpsError("the file is empty")
        if (bytes.size > MAX_BYTES) throw OpsError("the file is larger than 50 MB")
        val kind = sniff(bytes)
            ?: throw OpsError("unsupported content: only png, jpg, webp, gif, mp4, mov, mp3, wav, ogg, m4a are accepted")
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(16)
        val file = File(dir, "$sha.${kind.first}")
        // Identical content maps to the same file, so it is written only once. Writing to a temp
        // file and then renaming keeps a partial write from appearing under the final name.
        if (!file.isFile) {
            val tmp = File(dir, "$sha.tmp"); tmp.writeBytes(bytes)
            tmp.renameTo(file)
        }
        // Make sure the image actually decodes; otherwise drop the stored file.
        if (kind.third == "image") {
            // Decoding runs after the file is stored; on failure the stored file is removed again.
            val bmp = Bitmap.decode(bytes)
                ?: run { file.delete(); throw OpsError("the image could not be decoded") }
            bmp.recycle()
        }
        // Sidecar name, capped at 80 characters; a later import of the same content with a name
        // overwrites it.
        if (!name.isNullOrBlank()) File(dir, "$sha.name").writeText(name.take(80))
        return Triple(sha, file, kind)
    }

    /** Resolve `asset:<id>` (or a bare id) to a file; null if it doesn't exist. */
    fun resolve(ref: String): File? {
        val id = ref.trim().removePrefix(PREFIX)
        // Only 16 lowercase hex characters are accepted, the same form that store produces.
        if (!id.matches(Regex("[0-9a-f]{16}")) || (!ref.trim().startsWith(PREFIX) && ref.trim() != id)) return null
        return dir.listFiles()?.firstOrNull {
            // The sidecar and temp files share the id stem and are skipped.
            it.nameWithoutExtension == id && it.extension != "name" && it.extension != "tmp"
        }
    }

    fun displayName(f: File): String {
        val side = File(f.parentFile, f.nameWithoutExtension + ".name")
        // Falls back to the hash id when no name was stored.
        return if (side.isFile) side.readText() else f.nameWithoutExtension
    }

    // ---- Export registry (jointo://export/{id}) ----

    /** Registers a file for the host to fetch; an opaque token, not the path. */
    fun registerExport(f: File): String {
        // 12 hex characters of a random UUID serve as the token.
        val id = java.util.UUID.randomUUID().toString().replace("-", "").take(12)
        exports[id] = f
        return id
    }

    /**
     * The type is taken from the extension here, not from the content.
     */
    fun mime(f: File): String = when (f.extension.lowercase()) {
        "mp4" -> "video/mp4"; "mov" -> "video/quicktime"; "zip" -> "application/zip"
        "png" -> "image/png"; "gif" -> "image/gif"; else -> "application/octet-stream"
    }

    /**
     * An entry is returned only while its file still exists.
     */
    fun exportFile(id: String): File? = exports[id]?.takeIf { it.isFile }

    fun exportList(): JSONArray {
        val out = JSONArray()
        // Entries whose file is gone are left out of the list.
        for ((id, f) in exports) if (f.isFile) out.put(
            JSONObject().put("uri", "jointo://export/$id").put("name", f.name)
                .put("mimeType", mime(f)).put("size", f.length()))
        return out
    }

    fun readExport(uri: String): JSONObject {
        val f = exportFile(uri.removePrefix("jointo://export/"))
            ?: throw McpServer.McpProtocolError(-32002, "Resource not found: $uri")
        // Base64 grows the payload by about 4/3, so a 64 MiB file becomes roughly 85 MiB of text.
        if (f.length() > 64L * 1024 * 1024)
            throw McpServer.McpProtocolError(-32603, "the file is too large to send (${f.length()} bytes)")
        return JSONObject().put(
            "contents", JSONArray().put(JSONObject().put("uri", uri).put("mimeType", mime(f))
                .put("blob", Base64.getEncoder().encodeToString(f.readBytes()))))
    }

    fun tools(): List<McpTool> {
        return listOf(
            McpTool("import_asset", "Import asset",
                "Import an image / audio / video from an https URL or base64 (≤ 50 MB; png jpg webp gif mp4 mov mp3 wav ogg m4a, checked by content). Returns \"asset:<id>\" for image / path arguments.",
                S.obj("url" to S.str("https URL"), "data" to S.str("base64 or data: URL (instead of url)"), "name" to S.str("")),
                handler = { _, a ->
                    val url = str(a, "url"); val data = str(a, "data")
                    if ((url == null) == (data == null))
                        throw OpsError("pass exactly one of 'url' (https) or 'data' (base64)")
                    val bytes = if (url != null) fetch(url) else decode(data!!)
                    val (id, f, kind) = store(bytes, str(a, "name") ?: url?.substringAfterLast('/')?.substringBefore('?'))
                    val out = JSONObject().put("ok", true)
                        .put("asset", "$PREFIX$id")
                        .put("kind", kind.third)
                        .put("mime", kind.second)
                        .put("bytes", f.length())
                    if (kind.third == "image") {
                        // Decoded again from the stored file, only to report its width and height.
                        val bmp = Bitmap.decode(f.readBytes())
                        if (bmp != null) { out.put("width", bmp.width).put("height", bmp.height); bmp.recycle() }
                    }
                    out.put("use_as", when (kind.third) {
                        "image" -> "set_background {image}, add_image {path}"
                        "audio" -> "set_music {path}, add_sfx {path}, film_add_music {path}, film_add_sfx {path}"
                        else -> "stored for the editor (video shots); MCP tools take images and audio"
                    })
                    McpResult.json(out)
                }),
        )
    }
}
