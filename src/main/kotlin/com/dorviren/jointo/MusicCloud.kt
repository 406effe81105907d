/*
 * Holds Compose-observable state for cloud audio sessions (the list, storage limits, loading flag
 * and error text), filled through a swappable transport, and can import or delete single sessions.
 * refresh reads the listing and writes state through set, so writes land on the Swing event
 * thread. It posts a notice for one new session, and both refresh and import add ids to the
 * "cloud.seen" pref so a session is not announced twice. import downloads and checks the listed
 * files into a temporary folder, hands them to MusicImport, then deletes the folder.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.json.JSONObject

/**
 * Lists the audio sessions stored in the cloud and can download them into
 * a project or delete them.
 */
object MusicCloud {
    /** Swappable transport: the HTTP backend unless JOINTO_FAKE_CLOUD is set. */
    @Volatile var transport: AudioCloudTransport =
        if (System.getenv("JOINTO_FAKE_CLOUD") != null) FakeAudioCloud.demo() else HttpAudioCloud

    var sessions by mutableStateOf<List<CloudAudioSession>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var storageUsed by mutableStateOf(0L)
        private set
    var storageQuota by mutableStateOf(0L)
        private set

    private val prefs get() = Prefs.of("music")

    /** The HTTP backend needs a signed-in user; any other transport is always available. */
    val available get() = transport !== HttpAudioCloud || Cloud.signedIn

    /**
     * The body is parsed even for a failing status so a server "message" can be thrown. An
     * unparsable body becomes an empty object, so a 500 with an HTML body raises "HTTP 500".
     */
    private fun json(r: Pair<Int, ByteArray>): JSONObject {
        val o = runCatching { JSONObject(String(r.second)) }.getOrElse { JSONObject() }
        if (r.first !in 200..299) {
            val m = o.optString("message")
            throw IOException(m.ifBlank { "HTTP ${r.first}" })
        }
        return o
    }

    /**
     * On failure, server messages are kept as the error text. Bare "HTTP n" messages and errors
     * that are not IOExceptions are replaced with a generic text.
     */
    fun refresh(notify: Boolean = true): Result<List<CloudAudioSession>> = runCatching {
        // When unavailable, this returns an empty list and leaves all state untouched.
        if (!available) return@runCatching emptyList()
        set { loading = true }
        try {
            val o = json(transport.api("GET", "/audio-sessions"))
            val arr = o.optJSONArray("sessions")
            // A missing "sessions" array yields an empty list. Entries that are not objects, or
            // that from rejects, are dropped.
            val list = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                arr?.optJSONObject(i)?.let(CloudAudioSession::from)
            }
            o.optJSONObject("limits")?.let {
                set {
                    storageUsed = it.optLong("storage_used")
                    storageQuota = it.optLong("storage_quota")
                }
            }
            set { sessions = list; error = null }
            if (notify) {
                // Announce only sessions neither seen before nor already imported;
                // the seen ids are kept in the prefs.
                val seen = prefs.getStringSet("cloud.seen")
                // A null from bySession means the session has not been imported yet.
                val novel = list.filter { it.id !in seen && MusicStore.bySession(it.id) == null }
                novel.firstOrNull()?.let {
                    MusicInbox.post(MusicInbox.Notice(
                        td("Telefondan yeni kayıt"), it.name, null, it.id))
                }
                // Every novel id is marked seen, though only the first is announced; the set only
                // grows.
                if (novel.isNotEmpty()) prefs.putStringSet("cloud.seen", seen + novel.map { it.id })
            }
            list
        } finally {
            // Runs in finally so loading is cleared even when the request throws.
            set { loading = false }
        }
    }.onFailure { e ->
        set { error = (e as? IOException)?.message?.takeIf { !it.startsWith("HTTP") }
            ?: td("Bulut listesi alınamadı") }
    }

    /** Compose state writes go through the Swing event thread unless headless. */
    private fun set(f: () -> Unit) {
        // When called off the event thread, the write is queued and may happen after refresh has
        // returned.
        if (java.awt.GraphicsEnvironment.isHeadless() ||
            javax.swing.SwingUtilities.isEventDispatchThread()) f()
        else javax.swing.SwingUtilities.invokeLater(f)
    }

    /** Download the files of one cloud session and build a project from them.
     *  Downloads first, imports second. */
    fun import(id: String, progress: (Float) -> Unit = {}): MusicProject {
        val o = json(transport.api("GET", "/audio-sessions/${id.lowercase()}"))
        val rec = o.optJSONObject("session") ?: throw IOException("bad response")
        val meta = AudioSession.parse(
            rec.optJSONObject("session") ?: throw IOException("session.json missing"))
        // Only letters, digits and '-' are kept, so "ab/../x" becomes the folder "abx" under
        // cloud/.
        val dir = java.io.File(MusicStore.dir, "cloud/${id.lowercase().filter { it.isLetterOrDigit() || it == '-' }}")
        dir.mkdirs()
        val project = try {
        val files = rec.optJSONArray("files") ?: org.json.JSONArray()
        // Names are compared lowercase, and only files named in the session metadata are fetched.
        val wanted = meta.files().map(String::lowercase).toSet()
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val name = f.optString("name").lowercase()
            if (!MusicNames.validFile(name) || name !in wanted) continue
            val got = transport.download(f.optString("url"))
            // A 403 is reported as an expired download link with a hint to refresh the list.
            if (got.first !in 200..299) {
                throw IOException(
                    if (got.first == 403) td("İndirme bağlantısının süresi dolmuş. Listeyi yenile.")
                    else "HTTP ${got.first}")
            }
            val want = f.optString("sha256").lowercase()
            // When the entry has no sha256, the check is skipped.
            if (want.isNotEmpty()) {
                val got256 = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(got.second).joinToString("") { "%02x".format(it) }
                if (got256 != want) throw IOException(td("İndirilen dosya bozuk"))
            }
            java.io.File(dir, name).writeBytes(got.second)
            // The fraction uses the entry index, so skipped entries make it jump: with 4 entries,
            // the third download reports 0.75.
            progress((i + 1f) / files.length())
        }
        // The lookup returns null for any file that was not downloaded.
        MusicImport.importSession(meta) { n ->
            java.io.File(dir, n.lowercase()).takeIf(java.io.File::isFile)
        }
        } finally {
            // The folder is removed whether the import succeeds or throws.
            dir.deleteRecursively()
        }
        // The id is marked seen only after a successful import.
        prefs.putStringSet("cloud.seen", prefs.getStringSet("cloud.seen") + id.lowercase())
        return project
    }

    fun delete(id: String) {
        json(transport.api("DELETE", "/audio-sessions/${id.lowercase()}"))
        // The local list is filtered case-insensitively, and only after json accepted the server's
        // reply.
        set { sessions = sessions.filter { !it.id.equals(id, true) } }
    }
}
