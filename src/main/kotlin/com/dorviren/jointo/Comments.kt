/*
 * Converts review comments between ProjectComment objects and JSON, answers queries about threads,
 * replies and per-frame visibility, and changes comments by two routes. Editor actions change
 * st.project in place, call pushUndo first, then bump and markCommentsChanged. MCP tools read a
 * snapshot, or inside OpsHub.mutate parse the project JSON only to validate, and return op arrays
 * built by insertOp and resolveOp. JSON keys outside KNOWN are kept in extra, so they survive a
 * read and write.
 */
package com.dorviren.jointo

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Yorum iş mantığı + JSON + op yardımcıları.
 *   Anahtar alanlar: frame (kare id'si veya null = her karede), time (sn,
 *   yalnız key modda), x/y = tuval-piksel, resolved, replyTo (yanıtlanan
 *   üst-düzey yorumun id'si).
 */
object Comments {

    /** Bilinen alanlar — bunlar dışındakiler comment.extra'da saklanır. */
    private val KNOWN = setOf("id", "frame", "time", "x", "y", "author", "color",
        "body", "created", "resolved", "replyTo")

    /**
     * Longest comment body, in characters; the take(2000) calls below apply the same limit.
     */
    const val MAX_BODY = 2000

    fun toJson(list: List<ProjectComment>): JSONArray {
        val a = JSONArray(); list.forEach { a.put(toJson(it)) }; return a
    }

    /**
     * Fields left at their default are omitted: frame null, time NaN, color 0, resolved false,
     * replyTo null. Extra keys go in first, so a known field written afterwards overwrites any key
     * of the same name.
     */
    fun toJson(c: ProjectComment): JSONObject {
        val o = JSONObject()
        // bilinmeyen alanları geri yaz
        c.extra?.let { ex -> ex.keys().forEach { k -> o.put(k, ex.get(k)) } }
        o.put("id", c.id)
        if (c.frame != null) o.put("frame", c.frame)
        // Rounds to three decimals, e.g. 1.23456 becomes 1234.56, rounds to 1235, and is written
        // as 1.235; x and y below keep one decimal, so 12.34 becomes 12.3.
        if (!c.time.isNaN()) o.put("time", Math.round(c.time * 1000.0) / 1000.0)
        o.put("x", Math.round(c.x * 10.0) / 10.0).put("y", Math.round(c.y * 10.0) / 10.0)
        o.put("author", c.author).put("body", c.body).put("created", c.created)
        if (c.color != 0) o.put("color", c.color)
        if (c.resolved) o.put("resolved", true)
        if (c.replyTo != null) o.put("replyTo", c.replyTo)
        return o
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped rather
     * than failing the whole read.
     */
    fun fromJson(a: JSONArray?): List<ProjectComment> {
        if (a == null) return emptyList()
        val out = ArrayList<ProjectComment>()
        for (i in 0 until a.length()) {
            out.add(fromJson(a.optJSONObject(i) ?: continue) ?: continue)
        }
        return out
    }

    /**
     * Empty frame or replyTo strings become null, and a missing or JSON-null time becomes NaN.
     * Non-finite x or y becomes 0, author is cut to 60 characters and body to 2000. Color is read
     * as a Long and truncated to Int, so 4294901760 becomes -65536.
     */
    fun fromJson(o: JSONObject): ProjectComment? {
        val body = o.optString("body", "")
        val c = ProjectComment(
            id = o.optString("id", ""),
            frame = o.optString("frame", "").ifEmpty { null },
            time = if (o.has("time") && !o.isNull("time")) o.optDouble("time", Double.NaN).toFloat() else Float.NaN,
            x = o.optDouble("x", 0.0).toFloat().let { if (it.isFinite()) it else 0f },
            y = o.optDouble("y", 0.0).toFloat().let { if (it.isFinite()) it else 0f },
            author = o.optString("author", "").take(60),
            color = o.optLong("color", 0L).toInt(),
            body = body.take(2000),
            created = o.optLong("created", 0L),
            resolved = o.optBoolean("resolved", false),
            replyTo = o.optString("replyTo", "").ifEmpty { null })
        // bilinmeyen alanlar extra'da saklanır
        val ex = JSONObject(); o.keys().forEach { if (it !in KNOWN) ex.put(it, o.get(it)) }
        // extra stays null when every key was known, so toJson adds nothing extra.
        if (ex.length() > 0) c.extra = ex
        return c
    }

    // ─── sorgular ───────────────────────────────────────────────────────
    fun threads(p: Project): List<ProjectComment> =
        p.comments.filter { it.replyTo == null }.sortedBy { it.created }
    /**
     * Direct replies to the given id, oldest first; threads above uses the same order for
     * top-level comments.
     */
    fun replies(p: Project, id: String): List<ProjectComment> =
        p.comments.filter { it.replyTo == id }.sortedBy { it.created }
    /** Verilen karedeki üst-düzey yorumlar (frame==null ⇒ her karede görünür). */
    fun onFrame(p: Project, fi: Int, showResolved: Boolean): List<ProjectComment> {
        // When fi is out of range, fid is null, so only comments without a frame pass the filter.
        val fid = p.frames.getOrNull(fi)?.id
        return threads(p).filter { c ->
            (c.frame == null || c.frame == fid) && (showResolved || !c.resolved)
        }
    }
    /** Yorumun ait olduğu karenin 0-tabanlı dizini; frame==null/yetim ⇒ -1. */
    fun frameIndex(p: Project, c: ProjectComment): Int {
        // A frame id that no longer matches any frame also yields -1 from indexOfFirst.
        val f = c.frame ?: return -1
        return p.frames.indexOfFirst { it.id == f }
    }

    // ─── op yardımcıları (mcpTools da kullanır) ──────────────────────────
    fun insertOp(c: ProjectComment): JSONObject =
        JSONObject().put("op", "insert").put("parent", "project")
            .put("kind", "comment").put("data", toJson(c))
    /**
     * Produces a set op on the comment's resolved field, addressed by comment id.
     */
    fun resolveOp(id: String, resolved: Boolean): JSONObject =
        JSONObject().put("op", "set").put("target", id).put("field", "resolved").put("value", resolved)

    // ═══ İnsan yolu (undo ile) ══════════════════════════════════════════
    /** Yeni yorum ekler; replyTo verilirse o yorumu yanıtlar. Üst-düzey yorum
     *  o anki kareye (key modda o anki zamana) bağlanır. Gövde boşsa null döner. */
    fun add(st: EditorState, x: Float, y: Float, body: String, replyTo: String? = null): ProjectComment? {
        // A body that is blank after trimming returns null before pushUndo, so no empty undo step
        // is recorded.
        val text = body.trim().take(2000)
        if (text.isEmpty()) return null
        st.pushUndo()
        // Author falls back from the collab nick, to the cloud user's name, to the translated
        // default.
        val me = CollabIdentity.nick.ifBlank { Cloud.user?.name ?: tr("Ben") }
        // Only top-level comments are pinned to the current frame, and in key mode to the current
        // time. Replies get a null frame and NaN time.
        val c = ProjectComment(
            id = Ids.next(),
            frame = if (replyTo == null) st.project.frames.getOrNull(st.frameIndex)?.id else null,
            time = if (st.project.keyMode && replyTo == null) st.time else Float.NaN,
            x = x, y = y, author = me, color = CollabIdentity.color, body = text,
            replyTo = replyTo)
        st.project.comments.add(c)
        // Every editor mutation ends with bump and markCommentsChanged, after the change has been
        // made.
        st.bump(); st.markCommentsChanged()
        return c
    }

    fun setResolved(st: EditorState, id: String, resolved: Boolean) {
        val c = st.project.comments.firstOrNull { it.id == id } ?: return
        // Setting the same value again returns early and leaves the undo stack untouched.
        if (c.resolved == resolved) return
        st.pushUndo(); c.resolved = resolved
        st.bump(); st.markCommentsChanged()
    }

    fun delete(st: EditorState, id: String) {
        if (st.project.comments.none { it.id == id }) return
        st.pushUndo()
        // Removes the comment and every comment whose replyTo is this id, all in one undo step.
        st.project.comments.removeAll { it.id == id || it.replyTo == id } // cevaplar da uçar
        st.bump(); st.markCommentsChanged()
    }

    /**
     * Unlike setResolved, this records an undo step even when the coordinates are unchanged.
     */
    fun move(st: EditorState, id: String, x: Float, y: Float) {
        val c = st.project.comments.firstOrNull { it.id == id } ?: return
        st.pushUndo(); c.x = x; c.y = y
        st.bump(); st.markCommentsChanged()
    }

    // ═══ MCP araçları ═══════════════════════════════════════════════════
    private fun summary(p: Project, c: ProjectComment): JSONObject {
        // frame is reported as a 0-based index, or JSON null when unbound or orphaned. x and y are
        // rounded to whole pixels, created becomes an ISO-8601 instant (0 gives
        // 1970-01-01T00:00:00Z), and time_s appears only when a time is set.
        val fi = frameIndex(p, c)
        val o = JSONObject().put("id", c.id).put("author", c.author).put("body", c.body)
            .put("frame", if (fi >= 0) fi else JSONObject.NULL)
            .put("x", Math.round(c.x)).put("y", Math.round(c.y))
            .put("resolved", c.resolved)
            .put("created", Instant.ofEpochMilli(c.created).toString())
        if (!c.time.isNaN()) o.put("time_s", c.time.toDouble())
        return o
    }

    fun mcpTools(): List<McpTool> = listOf(
        McpTool("list_comments", "List comments",
            "Review comments in the project (threads with replies): frame, x,y px, resolved.",
            S.obj(
                "include_resolved" to S.bool("also list resolved threads (default true)")),
            true) { slug, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(slug))
            // Resolved threads are listed unless include_resolved is explicitly false.
            val all = A.bool(a, "include_resolved") ?: true
            val arr = JSONArray()
            // Each top-level thread carries its replies nested and sorted by creation time.
            threads(p).filter { all || !it.resolved }.forEach { c ->
                arr.put(summary(p, c).put("replies", JSONArray().also { ra ->
                    replies(p, c.id).forEach { ra.put(summary(p, it)) }
                }))
            }
            McpResult.json(JSONObject().put("comments", arr))
        },
        McpTool("add_comment", "Add comment",
            "Pin a review comment at frame + x,y px (or reply_to a thread). body in the user's language; author default \"AI\".",
            S.obj(
                "body" to S.str(""),
                "frame" to S.int("0-based frame index", 0),
                "x" to S.num(""), "y" to S.num(""),
                "author" to S.str("author name (default AI)"),
                "reply_to" to S.str("thread id to reply to"),
                required = listOf("body"))) { slug, a ->
            val body = (A.str(a, "body") ?: throw OpsError("'body' is required")).trim().take(2000)
            // Filled inside the mutate block so the new id can be returned after the change is
            // applied.
            var cid = ""
            val ch = OpsHub.mutate(McpTools.projectOf(slug), tr("Yorum ekle")) {
                // Parses a copy of the JSON handed to the block, used only for validation; the
                // change itself is the returned op array.
                val p = Json.fromJson(JSONObject(json.toString()))
                val replyTo = A.str(a, "reply_to")
                // reply_to must name a top-level comment, so a reply to a reply is rejected.
                if (replyTo != null && p.comments.none { it.id == replyTo && it.replyTo == null })
                    throw OpsError("comment thread '$replyTo' not found (list_comments)")
                // Replies skip frame lookup, and a negative index leaves the comment unbound,
                // shown on every frame.
                val fi = if (replyTo == null) McpTools.frameIdx(p, A.int(a, "frame")) else -1
                val c = ProjectComment(Ids.next(),
                    frame = if (fi >= 0) p.frames[fi].id else null,
                    x = A.num(a, "x") ?: (p.width / 2f),
                    y = A.num(a, "y") ?: (p.height / 2f),
                    author = A.str(a, "author") ?: "AI", body = body, replyTo = replyTo)
                cid = c.id
                JSONArray().put(insertOp(c))
            }
            McpTools.done(slug, ch, JSONObject().put("comment_id", cid))
        },
        McpTool("resolve_comment", "Resolve comment",
            "Mark a comment thread resolved (resolved=false reopens).",
            S.obj(
                "id" to S.str(""), "resolved" to S.bool(""),
                required = listOf("id"))) { slug, a ->
            val id = A.str(a, "id") ?: throw OpsError("'id' is required")
            val ch = OpsHub.mutate(McpTools.projectOf(slug), tr("Yorumu çöz")) {
                val p = Json.fromJson(JSONObject(json.toString()))
                // Any comment id passes this check, including a reply's; resolved defaults to true
                // when absent.
                if (p.comments.none { it.id == id }) throw OpsError("comment '$id' not found (list_comments)")
                val resolved = A.bool(a, "resolved") ?: true
                JSONArray().put(resolveOp(id, resolved))
            }
            McpTools.done(slug, ch, JSONObject().put("comment_id", id))
        }
    )
}
