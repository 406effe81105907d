// Stand-in for the program's cloud server: its storage. Records are JSON objects kept in memory and
// saved to db.json in the data folder; file contents (projects, assets, videos, packages) are
// content-addressed blobs under blobs/. Download links are signed with a per-folder secret.
package stubs.cloud

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Db(val dir: File) {
    private val tables = LinkedHashMap<String, LinkedHashMap<String, JSONObject>>()
    private var seq = 0L
    private var secret = ""
    private val blobDir = File(dir, "blobs")

    val users get() = t("users")
    val tokens get() = t("tokens")          // token → {user_id, device, created_at}
    val resets get() = t("resets")          // email → {token_hash, expires}
    val items get() = t("items")            // "uid:id" → synced project or film
    val assets get() = t("assets")          // "uid:name" → {user_id, name, blob, size}
    val shares get() = t("shares")
    val docShares get() = t("doc_shares")
    val classes get() = t("classes")
    val students get() = t("students")
    val assignments get() = t("assignments")
    val submissions get() = t("submissions")
    val rooms get() = t("rooms")            // code → room
    val tickets get() = t("tickets")        // ticket → {code, peer_id, role, nickname}
    val invitations get() = t("invitations")
    val audio get() = t("audio_sessions")
    val tts get() = t("tts")                // "uid:word" → {user_id, word, say, at}

    fun t(name: String): LinkedHashMap<String, JSONObject> = tables.getOrPut(name) { LinkedHashMap() }

    init {
        dir.mkdirs(); blobDir.mkdirs()
        val f = File(dir, "db.json")
        if (f.isFile) {
            val o = JSONObject(f.readText())
            seq = o.optLong("seq"); secret = o.optString("secret")
            val ts = o.optJSONObject("tables") ?: JSONObject()
            for (name in ts.keys()) {
                val m = t(name); val tj = ts.getJSONObject(name)
                for (k in tj.keys()) m[k] = tj.getJSONObject(k)
            }
        }
        if (secret.isEmpty()) secret = randomToken(32)
    }

    fun nextId(): Long = ++seq

    /** Writes db.json through a temporary file so a crash never leaves half a file. */
    fun save() {
        val ts = JSONObject()
        for ((name, m) in tables) ts.put(name, JSONObject().also { o -> m.forEach { (k, v) -> o.put(k, v) } })
        val tmp = File(dir, "db.json.tmp")
        tmp.writeText(JSONObject().put("seq", seq).put("secret", secret).put("tables", ts).toString())
        Files.move(tmp.toPath(), File(dir, "db.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // ── blobs ──
    fun putBlob(b: ByteArray): String {
        val h = sha256(b)
        val f = blobFile(h)
        if (!f.isFile) {
            val tmp = File(blobDir, "$h.part"); tmp.writeBytes(b)
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return h
    }

    fun blobFile(h: String) = File(blobDir, h.filter { it.isLetterOrDigit() })
    fun blob(h: String): ByteArray? = blobFile(h).takeIf { it.isFile }?.readBytes()

    /** Removes blobs no record refers to any more. */
    fun gc() {
        val text = tables.values.joinToString("\n") { m -> m.values.joinToString("\n") }
        blobDir.listFiles()?.forEach { f ->
            if (!f.name.endsWith(".part") && !text.contains(f.name)) f.delete()
        }
    }

    // ── signed download links ──
    fun sign(h: String, name: String, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256"); mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        return mac.doFinal("$h/$name/$exp".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** A link valid for an hour, reached without any identity header. */
    fun fileUrl(base: String, h: String, name: String): String {
        val exp = Instant.now().epochSecond + LINK_SECONDS
        val n = java.net.URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
        return "$base/files/$h/$n?exp=$exp&sig=${sign(h, name, exp)}"
    }

    companion object {
        const val LINK_SECONDS = 3600L
        private val rnd = SecureRandom()
        fun now(): String = Instant.now().toString()
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        fun randomToken(bytes: Int = 24): String =
            ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun digits(n: Int): String = (1..n).map { "0123456789"[rnd.nextInt(10)] }.joinToString("")
        fun code(n: Int): String = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
    }
}
