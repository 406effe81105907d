/*
 * An in-memory cloud that answers AudioCloudTransport calls with JSON shaped like the production
 * API, built from sessions registered through add. api routes on method and path: list, fetch one
 * session with per-file download URLs, or delete. download resolves those URLs back into the
 * stored bytes. Every call is appended to requests, and the corrupt flag can damage the bytes that
 * download returns.
 */
package com.dorviren.jointo

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prod API şekliyle konuşan, RAM içi sanal bulut. [api]/[download]
 * [AudioCloudTransport] sözleşmesini taklit eder; dosya URL'leri sahte
 * `fake://files/` host'unu kullanır.
 */
class FakeAudioCloud : AudioCloudTransport {

    /**
     * Holds the session's JSON, its files by name, and the timestamp used for both created_at and
     * updated_at in the list.
     */
    class Entry(val session: JSONObject, val files: Map<String, ByteArray>, val updated: String)

    /**
     * LinkedHashMap keeps insertion order, which the list endpoint reverses; re-adding an existing
     * id keeps its original position.
     */
    val entries = LinkedHashMap<String, Entry>() // küçük harfli session id → entry
    val requests = ArrayList<String>() // test/QA gözlemi: "GET /path" | "FILE url"

    /** Oturumu küçük harfli id altında saklar. */
    fun add(s: AudioSession, files: Map<String, ByteArray>, updated: String = "2026-10-17T09:30:00Z") {
        /**
         * Lowercasing the key makes lookups from api case-insensitive; adding the same id again
         * replaces the earlier entry.
         */
        entries[s.id.lowercase()] = Entry(s.toJson(), files, updated)
    }

    companion object {
        /** Tek örnek oturum içeren hazır bulut. */
        fun demo(): FakeAudioCloud {
            val cloud = FakeAudioCloud()
            val (s, files) = MusicDemo.session("Gece ritmi", 92.0, device = "iPhone 16")
            // File contents are read into byte arrays here, so later changes to the source files
            // do not reach the cloud.
            cloud.add(s, files.mapValues { it.value.readBytes() })
            return cloud
        }
    }

    override fun api(method: String, path: String): Pair<Int, ByteArray> {
        requests += "$method $path"
        // For example, "/audio-sessions/ABC" yields "abc", while the bare list path yields null so
        // it cannot fall into the single-session branches.
        val id = path.removePrefix("/audio-sessions/").takeIf { path != "/audio-sessions" }
            ?.lowercase()
        return when {
            // Liste: eklenme sırasının tersiyle döner, meta taklit edilir.
            path == "/audio-sessions" && method == "GET" -> {
                // Sizes are summed as Long; for example, files of 3 and 5 bytes give size_bytes 8
                // and file_count 2.
                val sessions = entries.entries.map { (fid, e) ->
                    JSONObject()
                        .put("id", fid)
                        .put("name", e.session.optString("name"))
                        .put("device", e.session.opt("device"))
                        .put("bpm", e.session.optDouble("bpm").toInt())
                        .put("size_bytes", e.files.values.sumOf { it.size.toLong() })
                        .put("file_count", e.files.size)
                        .put("created_at", e.updated)
                        .put("updated_at", e.updated)
                }.reversed()
                ok(
                    JSONObject()
                        .put("sessions", JSONArray(sessions))
                        .put("meta", JSONObject().put("current_page", 1).put("last_page", 1).put("per_page", 20).put("total", entries.size))
                        .put("limits", JSONObject().put("storage_used", entries.values.sumOf { e -> e.files.values.sumOf { it.size.toLong() } }).put("storage_quota", 209_715_200L)),
                )
            }
            id != null && method == "GET" -> {
                // An unknown id returns 404 with a message body rather than an empty JSON object.
                val e = entries[id] ?: return Pair(
                    404,
                    "{\"message\":\"Not found\"}".toByteArray(),
                )
                // The file list is rebuilt on every request, so each SHA-256 is recomputed from
                // the stored bytes.
                ok(
                    JSONObject()
                        .put(
                            "session",
                            JSONObject()
                                .put("id", id)
                                .put("name", e.session.optString("name"))
                                .put("device", e.session.opt("device"))
                                .put("bpm", e.session.optDouble("bpm").toInt())
                                .put("session", e.session)
                                .put(
                                    "files",
                                    JSONArray(
                                        e.files.map { (n, b) ->
                                            JSONObject()
                                                .put("name", n)
                                                .put("size", b.size)
                                                .put("sha256", MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { b2 -> "%02x".format(b2) })
                                                .put("url", "fake://files/$id/$n?sig=x")
                                        },
                                    ),
                                ).put("urls_expire_at", "2026-10-17T10:00:00Z"),
                        ),
                )
            }
            // Deleting an id that is not stored still answers 200 with ok true.
            id != null && method == "DELETE" -> {
                entries.remove(id)
                ok(JSONObject().put("ok", true))
            }
            else -> Pair(404, "{}".toByteArray())
        }
    }

    override fun download(url: String): Pair<Int, ByteArray> {
        requests += "FILE $url"
        val parts = url.removePrefix("fake://files/").substringBefore('?').split('/')
        val bytes = entries[parts.getOrNull(0)]?.files?.get(parts.getOrNull(1))
            ?: return Pair(404, ByteArray(0))
        // Only a copy is altered, so stored bytes stay intact; for 10 bytes, index 5 is
        // incremented by one.
        return Pair(200, if (corrupt) bytes.copyOf().also { b -> b[b.size / 2] = (b[b.size / 2] + 1).toByte() } else bytes)
    }

    private fun ok(o: JSONObject): Pair<Int, ByteArray> = Pair(200, o.toString().toByteArray())

    // — test/QA kancaları —
    /** Açıkken indirilen dosyanın ortadaki baytı bozulur. */
    @Volatile
    var corrupt = false
}
