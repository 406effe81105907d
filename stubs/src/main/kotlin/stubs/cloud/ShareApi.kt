// Stand-in for the program's cloud server: video share links (upload, list, settings, delete, the
// watch page a link opens, viewers' comments and review answers) and document shares (.jointo
// packages sent to accounts by e-mail or to students of the sender's classes, opened or declined
// by the recipient, withdrawn by the sender).
package stubs.cloud

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class ShareApi(private val stub: CloudStub) {
    private val db get() = stub.db

    fun register() {
        stub.route("GET", "/shares") { c -> list(c) }
        stub.route("POST", "/shares") { c -> create(c) }
        stub.route("GET", "/shares/{id}") { c -> Reply.ok(JSONObject().put("share", shareJson(c, own(c)))) }
        stub.route("PATCH", "/shares/{id}") { c -> update(c) }
        stub.route("DELETE", "/shares/{id}") { c -> db.shares.remove(own(c).getLong("id").toString()); db.save(); db.gc(); Reply.ok() }
        stub.route("DELETE", "/shares/{id}/comments/{cid}") { c -> deleteComment(c) }
        stub.route("GET", "/watch/{slug}") { c -> watch(c) }
        stub.route("POST", "/watch/{slug}/comments") { c -> comment(c) }

        stub.route("POST", "/doc-shares") { c -> shareDoc(c) }
        stub.route("GET", "/doc-shares") { c -> sent(c) }
        stub.route("DELETE", "/doc-shares/{id}") { c -> withdraw(c) }
        stub.route("GET", "/doc-shares/contacts") { c -> contacts(c) }
        stub.route("GET", "/me/doc-shares") { c -> received(c, "user", c.uid) }
        stub.route("GET", "/student/doc-shares") { c -> received(c, "student", c.student.getLong("id")) }
        stub.route("POST", "/me/doc-shares/{id}/open") { c -> answer(c, "user", c.uid, true) }
        stub.route("POST", "/student/doc-shares/{id}/open") { c -> answer(c, "student", c.student.getLong("id"), true) }
        stub.route("POST", "/me/doc-shares/{id}/decline") { c -> answer(c, "user", c.uid, false) }
        stub.route("POST", "/student/doc-shares/{id}/decline") { c -> answer(c, "student", c.student.getLong("id"), false) }
    }

    // ── video shares ──

    private fun maxShares(u: JSONObject) = if (AccountApi.proActive(u)) 100 else 3

    private fun expired(s: JSONObject) = s.optString("expires_at").let { it.isNotEmpty() && Instant.parse(it).isBefore(Instant.now()) }

    private fun list(c: Call): Reply {
        val u = c.user; val uid = c.uid
        val a = JSONArray()
        db.shares.values.filter { it.optLong("user_id") == uid }.sortedByDescending { it.getLong("id") }.forEach { a.put(shareJson(c, it)) }
        return Reply.ok(JSONObject().put("shares", a).put("limits", JSONObject().put("max_shares", maxShares(u))
            .put("storage_used", AccountApi.storageUsed(db, uid)).put("storage_quota", CloudStub.QUOTA)))
    }

    private fun own(c: Call): JSONObject =
        db.shares[c.id().toString()]?.takeIf { it.optLong("user_id") == c.uid } ?: throw ApiError(404, "share_not_found")

    private fun flag(s: String?) = s == "1" || s == "true"

    private fun create(c: Call): Reply {
        val u = c.user; val uid = c.uid
        val f = c.form
        val title = (f.text("title") ?: "").trim().take(120).ifEmpty { "Jointo" }
        val video = f.file("video") ?: throw ApiError(422, "The video field is required.", "video")
        // An MP4 starts with a box whose type is ftyp.
        if (video.data.size < 12 || String(video.data, 4, 4, Charsets.US_ASCII) != "ftyp") throw ApiError(422, "bad_video", "video")
        if (db.shares.values.count { it.optLong("user_id") == uid && !expired(it) } >= maxShares(u)) throw ApiError(422, "share_limit", "share")
        val thumb = f.file("thumbnail")
        AccountApi.checkQuota(db, uid, video.data.size.toLong() + (thumb?.data?.size ?: 0))
        val id = db.nextId()
        val s = JSONObject().put("id", id).put("user_id", uid).put("slug", Db.code(10)).put("title", title)
            .put("video", JSONObject().put("blob", db.putBlob(video.data)).put("size", video.data.size))
            .put("duration_ms", f.text("duration_ms")?.toLongOrNull() ?: 0L)
            .put("comments_enabled", flag(f.text("comments_enabled"))).put("review_enabled", flag(f.text("review_enabled")))
            .put("views", 0).put("comments", JSONArray()).put("created_at", Db.now())
            .put("expires_at", Instant.now().plus(30, ChronoUnit.DAYS).toString())
        if (thumb != null) s.put("thumb", JSONObject().put("blob", db.putBlob(thumb.data)).put("size", thumb.data.size))
        if (s.optBoolean("review_enabled")) s.put("review_status", "pending")
        db.shares[id.toString()] = s
        db.save()
        return Reply.created(JSONObject().put("share", shareJson(c, s)))
    }

    private fun shareJson(c: Call, s: JSONObject): JSONObject {
        val comments = s.optJSONArray("comments") ?: JSONArray()
        return JSONObject().put("id", s.getLong("id")).put("slug", s.optString("slug"))
            .put("url", "${c.base}/watch/${s.optString("slug")}").put("title", s.optString("title"))
            .put("thumbnail_url", s.optJSONObject("thumb")?.let { db.fileUrl(c.base, it.getString("blob"), "thumb.png") } ?: JSONObject.NULL)
            .put("video_size", s.optJSONObject("video")?.optLong("size") ?: 0).put("views", s.optInt("views"))
            .put("comments_enabled", s.optBoolean("comments_enabled")).put("review_enabled", s.optBoolean("review_enabled"))
            .put("review_status", if (s.optBoolean("review_enabled")) s.opt("review_status") ?: JSONObject.NULL else JSONObject.NULL)
            .put("comment_count", comments.length()).put("comments", comments)
            .put("duration_ms", s.optLong("duration_ms"))
            .put("expires_at", s.opt("expires_at") ?: JSONObject.NULL).put("created_at", s.optString("created_at"))
    }

    private fun update(c: Call): Reply {
        val s = own(c)
        val j = c.json
        if (j.has("title")) s.put("title", j.optString("title").trim().take(120).ifEmpty { "Jointo" })
        if (j.has("comments_enabled")) s.put("comments_enabled", j.optBoolean("comments_enabled"))
        if (j.has("review_enabled")) {
            s.put("review_enabled", j.optBoolean("review_enabled"))
            if (j.optBoolean("review_enabled") && !s.has("review_status")) s.put("review_status", "pending")
        }
        db.save()
        return Reply.ok(JSONObject().put("share", shareJson(c, s)))
    }

    private fun deleteComment(c: Call): Reply {
        val s = own(c)
        val cid = c.id(1)
        val a = s.optJSONArray("comments") ?: JSONArray()
        val i = (0 until a.length()).firstOrNull { a.getJSONObject(it).optLong("id") == cid } ?: throw ApiError(404, "not_found")
        a.remove(i)
        db.save()
        return Reply.ok()
    }

    private fun bySlug(c: Call): JSONObject =
        db.shares.values.firstOrNull { it.optString("slug") == c.p[0] }?.takeIf { !expired(it) } ?: throw ApiError(410, "share_expired")

    /** The page a share link opens: the video, its comments and, when enabled, a comment form. */
    private fun watch(c: Call): Reply {
        val s = bySlug(c)
        s.put("views", s.optInt("views") + 1); db.save()
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val video = db.fileUrl(c.base, s.getJSONObject("video").getString("blob"), "video.mp4")
        val sb = StringBuilder("<!doctype html><meta charset=utf-8><title>${esc(s.optString("title"))}</title>")
        sb.append("<h1>${esc(s.optString("title"))}</h1><video controls width=720 src=\"$video\"></video>")
        val a = s.optJSONArray("comments") ?: JSONArray()
        sb.append("<ul>")
        for (i in 0 until a.length()) a.getJSONObject(i).let {
            sb.append("<li><b>${esc(it.optString("nickname"))}</b> [${esc(it.optString("kind"))}] ${esc(it.optString("body"))}</li>")
        }
        sb.append("</ul>")
        if (s.optBoolean("comments_enabled") || s.optBoolean("review_enabled")) {
            sb.append("<form method=post action=\"${c.base}/watch/${s.optString("slug")}/comments\">")
            sb.append("<input name=nickname placeholder=Name> <input name=body placeholder=Comment size=60> <select name=kind>")
            if (s.optBoolean("comments_enabled")) sb.append("<option value=comment>comment</option>")
            if (s.optBoolean("review_enabled")) sb.append("<option value=approve>approve</option><option value=changes>request changes</option>")
            sb.append("</select> <button>Send</button></form>")
        }
        return Reply.html(sb.toString())
    }

    /** A viewer's comment or review answer, from the watch page form or as JSON. */
    private fun comment(c: Call): Reply {
        val s = bySlug(c)
        val ct = c.ex.requestHeaders.getFirst("Content-Type") ?: ""
        val formBody = if (ct.startsWith("application/x-www-form-urlencoded")) String(c.body).split('&').filter { '=' in it }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        else null
        val f: (String) -> String = { k -> if (formBody != null) formBody[k].orEmpty().trim() else c.str(k) }
        val kind = f("kind").ifEmpty { "comment" }
        when (kind) {
            "comment" -> if (!s.optBoolean("comments_enabled")) throw ApiError(403, "comments_disabled")
            "approve", "changes" -> if (!s.optBoolean("review_enabled")) throw ApiError(403, "review_disabled")
            else -> throw ApiError(422, "The kind is invalid.", "kind")
        }
        val body = f("body").take(2000)
        if (kind == "comment" && body.isEmpty()) throw ApiError(422, "note_required", "body")
        if (kind != "comment") s.put("review_status", if (kind == "approve") "approved" else "changes_requested")
        val o = JSONObject().put("id", db.nextId()).put("kind", kind).put("nickname", f("nickname").take(40).ifEmpty { "?" })
            .put("body", body).put("time_ms", f("time_ms").toLongOrNull() ?: JSONObject.NULL).put("created_at", Db.now())
        s.getJSONArray("comments").put(o)
        db.save()
        return if (ct.startsWith("application/x-www-form-urlencoded")) Reply.redirect("${c.base}/watch/${s.optString("slug")}")
        else Reply.created(JSONObject().put("comment", o))
    }

    // ── document shares ──

    private fun docExpired(d: JSONObject) = Instant.parse(d.optString("expires_at")).isBefore(Instant.now())

    private fun shareDoc(c: Call): Reply {
        val u = c.user; val uid = c.uid
        val f = c.form
        val pkg = f.file("file") ?: throw ApiError(422, "bad_project", "file")
        if (pkg.data.size < 4 || pkg.data[0] != 'P'.code.toByte() || pkg.data[1] != 'K'.code.toByte()) throw ApiError(422, "bad_project", "file")
        val students = f.texts("students[]").mapNotNull { it.trim().toLongOrNull() }
        val emails = f.texts("emails[]").map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        if (students.isEmpty() && emails.isEmpty()) throw ApiError(422, "recipients_required", "recipients")
        AccountApi.checkQuota(db, uid, pkg.data.size.toLong())
        val failed = JSONArray()
        val rec = JSONArray()
        val mine = ClassApi.studentsOf(db, uid)
        for (sid in students.distinct()) {
            val st = mine.firstOrNull { it.getLong("id") == sid }
            if (st == null) { failed.put(sid.toString()); continue }
            rec.put(JSONObject().put("id", db.nextId()).put("kind", "student").put("target", sid)
                .put("name", st.optString("nickname")).put("status", "pending"))
        }
        for (e in emails) {
            val to = db.users.values.firstOrNull { it.optString("email") == e }
            if (to == null || to.getLong("id") == uid) { failed.put(e); continue }
            rec.put(JSONObject().put("id", db.nextId()).put("kind", "user").put("target", to.getLong("id"))
                .put("name", to.optString("name")).put("email", e).put("status", "pending"))
        }
        if (rec.length() == 0) throw ApiError(422, if (emails.size == 1 && emails[0] == u.optString("email") && students.isEmpty()) "cannot_share_self" else "student_not_found", "recipients")
        val id = db.nextId()
        val d = JSONObject().put("id", id).put("sender_id", uid).put("sender_name", u.optString("name"))
            .put("title", (f.text("title") ?: "").trim().take(120).ifEmpty { "Jointo" })
            .put("doc_kind", (f.text("doc_kind") ?: "project").take(40))
            .put("message", (f.text("message") ?: "").trim().take(500))
            .put("blob", db.putBlob(pkg.data)).put("size", pkg.data.size).put("recipients", rec)
            .put("created_at", Db.now()).put("expires_at", Instant.now().plus(30, ChronoUnit.DAYS).toString())
        db.docShares[id.toString()] = d
        db.save()
        return Reply.created(JSONObject().put("data", docJson(d, null)).put("failed", failed))
    }

    /** The record as the client reads it; [status] is the one recipient's status when given. */
    private fun docJson(d: JSONObject, status: String?): JSONObject {
        val rec = JSONArray()
        d.optJSONArray("recipients")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
            rec.put(JSONObject().put("id", it.optLong("id")).put("kind", it.optString("kind"))
                .put("name", it.optString("name")).put("status", it.optString("status"))) } }
        return JSONObject().put("id", d.getLong("id")).put("title", d.optString("title")).put("doc_kind", d.optString("doc_kind"))
            .put("message", d.optString("message")).put("size", d.optLong("size")).put("sender_name", d.optString("sender_name"))
            .put("status", status ?: if (docExpired(d)) "expired" else "active")
            .put("created_at", d.optString("created_at")).put("expires_at", d.optString("expires_at"))
            .put("recipients", if (status == null) rec else JSONArray())
    }

    private fun sent(c: Call): Reply {
        val uid = c.uid
        val a = JSONArray()
        db.docShares.values.filter { it.optLong("sender_id") == uid }.sortedByDescending { it.getLong("id") }.forEach { a.put(docJson(it, null)) }
        return Reply.ok(JSONObject().put("data", a))
    }

    private fun withdraw(c: Call): Reply {
        val d = db.docShares[c.id().toString()]?.takeIf { it.optLong("sender_id") == c.uid } ?: throw ApiError(404, "share_not_found")
        db.docShares.remove(d.getLong("id").toString())
        db.save(); db.gc()
        return Reply.ok()
    }

    /** Accounts this sender has shared with before. */
    private fun contacts(c: Call): Reply {
        val uid = c.uid
        val seen = LinkedHashMap<String, String>()
        db.docShares.values.filter { it.optLong("sender_id") == uid }.sortedByDescending { it.getLong("id") }.forEach { d ->
            val a = d.getJSONArray("recipients")
            for (i in 0 until a.length()) a.getJSONObject(i).takeIf { it.optString("kind") == "user" }?.let {
                seen.putIfAbsent(it.optString("email"), it.optString("name")) }
        }
        return Reply.ok(JSONObject().put("data", JSONArray(seen.map { (e, n) -> JSONObject().put("email", e).put("name", n) })))
    }

    private fun recipient(d: JSONObject, kind: String, who: Long): JSONObject? {
        val a = d.optJSONArray("recipients") ?: return null
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("kind") == kind && it.optLong("target") == who }
    }

    private fun received(c: Call, kind: String, who: Long): Reply {
        val a = JSONArray()
        db.docShares.values.sortedByDescending { it.getLong("id") }.forEach { d ->
            val r = recipient(d, kind, who) ?: return@forEach
            if (r.optString("status") != "declined" && !docExpired(d)) a.put(docJson(d, r.optString("status")))
        }
        return Reply.ok(JSONObject().put("data", a))
    }

    private fun answer(c: Call, kind: String, who: Long, open: Boolean): Reply {
        val d = db.docShares[c.id().toString()]
        val r = d?.let { recipient(it, kind, who) } ?: throw ApiError(410, "share_expired")
        if (docExpired(d) || r.optString("status") == "declined") throw ApiError(410, "share_expired")
        r.put("status", if (open) "opened" else "declined")
        db.save()
        return if (open) Reply.ok(JSONObject().put("download_url", db.fileUrl(c.base, d.getString("blob"), "doc.jointo")))
        else Reply.ok()
    }
}
