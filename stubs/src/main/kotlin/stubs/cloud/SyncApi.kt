// Stand-in for the program's cloud server: sync of projects and films (manifest, item upload,
// download and delete with revisions), content-addressed assets with the 1 GB quota, the phone's
// audio sessions, and the signed /files links every download goes through.
package stubs.cloud

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class SyncApi(private val stub: CloudStub) {
    private val db get() = stub.db

    fun register() {
        stub.route("GET", "/sync/manifest") { c -> manifest(c) }
        stub.route("GET", "/items/{id}") { c -> getItem(c) }
        stub.route("PUT", "/items/{id}") { c -> putItem(c) }
        stub.route("DELETE", "/items/{id}") { c -> deleteItem(c) }
        stub.route("POST", "/assets/missing") { c -> missing(c) }
        stub.route("PUT", "/assets/{name}") { c -> putAsset(c) }
        stub.route("GET", "/assets/{name}") { c -> getAsset(c) }
        stub.route("GET", "/audio-sessions") { c -> audioList(c) }
        stub.route("POST", "/audio-sessions") { c -> audioUpload(c) }
        stub.route("GET", "/audio-sessions/{id}") { c -> audioGet(c) }
        stub.route("DELETE", "/audio-sessions/{id}") { c -> audioDelete(c) }
        stub.route("GET", "/files/{hash}/{name}") { c -> file(c) }
    }

    private fun manifest(c: Call): Reply {
        val uid = c.uid
        val a = JSONArray()
        db.items.values.filter { it.optLong("user_id") == uid }.forEach {
            a.put(JSONObject().put("id", it.optString("id")).put("kind", it.optString("kind"))
                .put("name", it.optString("name")).put("rev", it.optLong("rev"))
                .put("deleted", it.optBoolean("deleted")).put("size", it.optLong("size"))
                .put("frames", it.optInt("frames")).put("updated_at", it.optString("updated_at")))
        }
        return Reply.ok(JSONObject().put("items", a)
            .put("storage_used", AccountApi.storageUsed(db, uid)).put("storage_quota", CloudStub.QUOTA))
    }

    private fun key(uid: Long, id: String) = "$uid:$id"

    private fun getItem(c: Call): Reply {
        val item = db.items[key(c.uid, c.p[0])]?.takeIf { !it.optBoolean("deleted") } ?: throw ApiError(404, "not_found")
        return Reply.file(db.blobFile(item.getString("blob")), "application/json; charset=utf-8")
    }

    /** Stores a newer revision; an older or equal one is refused with 409, which the client skips. */
    private fun putItem(c: Call): Reply {
        val uid = c.uid
        val id = c.p[0]
        if (!ID.matches(id)) throw ApiError(422, "The id is invalid.", "id")
        val kind = c.str("kind", 20).ifEmpty { "project" }
        if (kind != "project" && kind != "film") throw ApiError(422, "The kind is invalid.", "kind")
        val rev = c.json.optLong("rev")
        val data = c.json.optString("data")
        if (runCatching { JSONObject(data) }.isFailure) throw ApiError(422, "The data must be a JSON object.", "data")
        val old = db.items[key(uid, id)]
        if (old != null && old.optLong("rev") >= rev) {
            if (old.optLong("rev") == rev && !old.optBoolean("deleted")) return Reply.ok(JSONObject().put("item", meta(old)))
            throw ApiError(409, "stale_revision")
        }
        val bytes = data.toByteArray()
        val freed = if (old != null && !old.optBoolean("deleted")) old.optLong("size") else 0L
        AccountApi.checkQuota(db, uid, bytes.size - freed, "quota_exceeded")
        val rec = JSONObject().put("user_id", uid).put("id", id).put("kind", kind)
            .put("name", c.str("name", 200).ifEmpty { "Jointo" }).put("rev", rev).put("deleted", false)
            .put("blob", db.putBlob(bytes)).put("size", bytes.size).put("frames", c.json.optInt("frames"))
            .put("updated_at", Db.now())
        db.items[key(uid, id)] = rec
        db.save(); if (old != null) db.gc()
        return Reply.ok(JSONObject().put("item", meta(rec)))
    }

    private fun meta(r: JSONObject) = JSONObject().put("id", r.optString("id")).put("kind", r.optString("kind"))
        .put("rev", r.optLong("rev")).put("deleted", r.optBoolean("deleted"))

    /** Marks the item deleted at the given revision; a newer stored revision stays. */
    private fun deleteItem(c: Call): Reply {
        val uid = c.uid
        val id = c.p[0]
        val rev = c.json.optLong("rev", System.currentTimeMillis())
        val old = db.items[key(uid, id)]
        if (old != null && old.optLong("rev") > rev) return Reply.ok(JSONObject().put("item", meta(old)))
        val rec = (old ?: JSONObject().put("user_id", uid).put("id", id).put("kind", "project").put("name", ""))
        rec.put("rev", rev).put("deleted", true).put("size", 0).put("updated_at", Db.now()).remove("blob")
        db.items[key(uid, id)] = rec
        db.save(); db.gc()
        return Reply.ok(JSONObject().put("item", meta(rec)))
    }

    /** The hashes this account does not hold yet. */
    private fun missing(c: Call): Reply {
        val uid = c.uid
        val hashes = c.json.optJSONArray("hashes") ?: throw ApiError(422, "The hashes field is required.", "hashes")
        if (hashes.length() > 400) throw ApiError(422, "At most 400 hashes.", "hashes")
        val held = db.assets.values.filter { it.optLong("user_id") == uid }.map { it.optString("name").substringBefore('.') }.toSet()
        val out = JSONArray()
        for (i in 0 until hashes.length()) hashes.optString(i).lowercase().let { if (it !in held) out.put(it) }
        return Reply.ok(JSONObject().put("missing", out))
    }

    private fun putAsset(c: Call): Reply {
        val uid = c.uid
        val name = c.p[0].lowercase()
        if (!ASSET.matches(name)) throw ApiError(422, "The asset name is invalid.", "name")
        if (Db.sha256(c.body) != name.substringBefore('.')) throw ApiError(422, "The content does not match its hash.", "file")
        if (db.assets.containsKey("$uid:$name")) return Reply.ok()
        AccountApi.checkQuota(db, uid, c.body.size.toLong(), "quota_exceeded")
        db.assets["$uid:$name"] = JSONObject().put("user_id", uid).put("name", name)
            .put("blob", db.putBlob(c.body)).put("size", c.body.size)
        db.save()
        return Reply.created(JSONObject().put("ok", true))
    }

    private fun getAsset(c: Call): Reply {
        val a = db.assets["${c.uid}:${c.p[0].lowercase()}"] ?: throw ApiError(404, "not_found")
        return Reply.file(db.blobFile(a.getString("blob")))
    }

    // ── audio sessions (recorded on the phone, imported by the desktop) ──

    private fun audioList(c: Call): Reply {
        val uid = c.uid
        val list = db.audio.values.filter { it.optLong("user_id") == uid }.sortedByDescending { it.optString("updated_at") }
        val a = JSONArray()
        list.forEach { a.put(audioSummary(it)) }
        return Reply.ok(JSONObject().put("sessions", a)
            .put("meta", JSONObject().put("current_page", 1).put("last_page", 1).put("per_page", maxOf(list.size, 20)).put("total", list.size))
            .put("limits", JSONObject().put("storage_used", AccountApi.storageUsed(db, uid)).put("storage_quota", CloudStub.QUOTA)))
    }

    private fun audioSummary(r: JSONObject) = JSONObject().put("id", r.optString("id")).put("name", r.optString("name"))
        .put("device", r.opt("device") ?: JSONObject.NULL).put("bpm", r.optDouble("bpm", 120.0))
        .put("size_bytes", r.optLong("size_bytes")).put("file_count", r.optJSONArray("files")?.length() ?: 0)
        .put("created_at", r.optString("created_at")).put("updated_at", r.optString("updated_at"))

    /**
     * The phone's upload (the desktop never sends one): a `session` text part holding session.json
     * and one file part per recording, named as in the session. A second upload of the same id
     * replaces it.
     */
    private fun audioUpload(c: Call): Reply {
        val uid = c.uid
        val session = runCatching { JSONObject(c.form.text("session") ?: "") }.getOrNull()
            ?: throw ApiError(422, "The session field must be session.json.", "session")
        val id = session.optString("id").lowercase()
        if (!ID.matches(id)) throw ApiError(422, "The session id is invalid.", "session")
        val files = JSONArray()
        var size = 0L
        for (p in c.form.parts.filter { it.filename != null }) {
            val name = p.filename!!.lowercase()
            if (!FILE.matches(name)) throw ApiError(422, "The file name is invalid.", "files")
            files.put(JSONObject().put("name", name).put("blob", db.putBlob(p.data)).put("size", p.data.size)
                .put("sha256", Db.sha256(p.data)))
            size += p.data.size
        }
        val old = db.audio[id]
        if (old != null && old.optLong("user_id") != uid) throw ApiError(409, "id_taken")
        AccountApi.checkQuota(db, uid, size - (old?.optLong("size_bytes") ?: 0L))
        val now = Db.now()
        val rec = JSONObject().put("id", id).put("user_id", uid).put("name", session.optString("name"))
            .put("device", session.opt("device") ?: JSONObject.NULL).put("bpm", session.optDouble("bpm", 120.0))
            .put("session", session).put("files", files).put("size_bytes", size)
            .put("created_at", old?.optString("created_at") ?: now).put("updated_at", now)
        db.audio[id] = rec
        db.save(); if (old != null) db.gc()
        return Reply.created(JSONObject().put("session", audioSummary(rec)))
    }

    private fun audioRec(c: Call): JSONObject =
        db.audio[c.p[0].lowercase()]?.takeIf { it.optLong("user_id") == c.uid } ?: throw ApiError(404, "Not found")

    private fun audioGet(c: Call): Reply {
        val r = audioRec(c)
        val files = JSONArray()
        r.optJSONArray("files")?.let { a ->
            for (i in 0 until a.length()) {
                val f = a.getJSONObject(i)
                files.put(JSONObject().put("name", f.optString("name")).put("size", f.optLong("size"))
                    .put("sha256", f.optString("sha256")).put("url", db.fileUrl(c.base, f.getString("blob"), f.optString("name"))))
            }
        }
        val s = audioSummary(r).put("session", r.getJSONObject("session")).put("files", files)
            .put("urls_expire_at", Instant.now().plusSeconds(Db.LINK_SECONDS).toString())
        return Reply.ok(JSONObject().put("session", s))
    }

    private fun audioDelete(c: Call): Reply {
        val r = audioRec(c)
        db.audio.remove(r.optString("id"))
        db.save(); db.gc()
        return Reply.ok()
    }

    /** A signed download link: no identity header, 403 once expired or tampered with. */
    private fun file(c: Call): Reply {
        val q = (c.ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val exp = q["exp"]?.toLongOrNull() ?: throw ApiError(403, "forbidden")
        val (h, name) = c.p[0] to c.p[1]
        if (exp < Instant.now().epochSecond || q["sig"] != db.sign(h, name, exp)) throw ApiError(403, "link_expired")
        val f = db.blobFile(h)
        if (!f.isFile) throw ApiError(404, "not_found")
        val type = when (name.substringAfterLast('.', "").lowercase()) {
            "mp4" -> "video/mp4"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
            "wav" -> "audio/wav"; "jointo", "zip" -> "application/zip"; else -> "application/octet-stream"
        }
        return Reply.file(f, type)
    }

    companion object {
        private val ID = Regex("^[A-Za-z0-9_-]{1,80}$")
        private val ASSET = Regex("^[0-9a-f]{64}\\.[a-z0-9]{1,8}$")
        private val FILE = Regex("^[a-z0-9_.-]{1,120}$")
    }
}
