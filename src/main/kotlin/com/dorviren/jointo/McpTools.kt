package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.RectF
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Makinece okunabilir görünüm kodu. */
val Aspect.mcpName: String get() = when (this) {
    // These are stable machine codes, separate from any translated label.
    Aspect.SQUARE   -> "square"
    Aspect.PORTRAIT -> "portrait"
    Aspect.LANDSCAPE -> "landscape"
    Aspect.CLASSIC  -> "classic"
    Aspect.CINEMA   -> "cinema"
    Aspect.FEED     -> "feed"
}

/**
 * The MCP tool registry and the helpers the tool files share: which project or film a session
 * works on, frame and time lookups, puppet lookups, the project summary, and the reply that
 * follows every change.
 */
object McpTools {

    /** Every tool the domain files define, core tools first. Names are unique across the lists. */
    fun all(): List<McpTool> =
        McpCore.tools() + McpCoreContent.tools() + McpCoreOutput.tools() +
        McpStory.tools() + McpAssets.tools() + McpStudio.tools() + Voice.tools() +
        McpFilm.tools() + McpFilmMore.tools() + SttMcp.tools() + McpScene3DMore.tools() +
        McpScene.tools() + McpTimeline.tools() + McpKeyframes.tools() + McpDraw.tools() +
        McpBrand.tools() + McpHistoryMore.tools() + CanvaBMcp.tools() + McpSkin.tools() +
        ChartMcp.tools() + Comments.mcpTools() +
        McpDoc.tools() + McpDocEdit.tools() + McpDocMore.tools() + McpPdf.tools() +
        SlideMcp.tools() + McpSlidesMore.tools() + FontsIconsMcp.tools() + McpBusiness.tools() +
        MusicMcp.tools() + McpExportShare.tools() + McpCompany.tools() + McpCollab.tools() +
        McpProject.tools() + McpSettings.tools() + McpRig.tools()

    // ---- what the session works on ----

    /**
     * The session's project: the one it selected, else the project open in the editor. The
     * session is not bound to the editor's project, so a later switch in the editor is followed.
     */
    fun projectOf(s: McpSession): String =
        s.projectId ?: OpsHub.openProjectId()
            ?: throw OpsError("no project selected: create_project or open_project first (list_projects shows ids)")

    /** The session's film (films have no editor, so only the session's own choice counts). */
    fun filmOf(s: McpSession): String =
        s.filmId ?: throw OpsError("no film selected: film_create or film_open first (list_films shows ids)")

    // ---- numbers, frames and time ----

    /** Rounded to one decimal for replies: 12.345 → 12.3. */
    fun r1(v: Float): Double = Math.round(v * 10.0) / 10.0
    fun r1(v: Double): Double = Math.round(v * 10.0) / 10.0

    /**
     * A 0-based frame index checked against the project; absent means frame 0. [allowEnd] also
     * accepts the index just past the last frame (the end of the timeline).
     */
    fun frameIdx(p: Project, f: Int?, allowEnd: Boolean = false): Int {
        val i = f ?: 0
        val last = if (allowEnd) p.frames.size else p.frames.size - 1
        if (i !in 0..last) throw OpsError("frame $i is out of range (0..$last)")
        return i
    }

    /** The frame shown at time [t] s. A small nudge keeps a frame's own start time from
     *  rounding down into the frame before it. */
    fun frameOf(p: Project, t: Float): Int = p.frameAt(t + 1e-4f)

    /** The last frame that starts before the (exclusive) end time [t] s. */
    fun lastFrameOf(p: Project, t: Float): Int = p.frameAt(t - 1e-4f).coerceAtLeast(0)

    /** Adds frames (copies of the last one) until the project has at least [n]. */
    fun ensureFrames(p: Project, n: Int) {
        while (p.frames.size < n) p.frames.add(p.frames.last().deepCopy())
    }

    /** After frame edits a key-mode project bakes its frames from the key tracks again, as the
     *  editor does. Frame-by-frame projects are left alone. */
    fun syncKeyMode(p: Project) {
        if (p.keyMode) KeyAnim.bake(p)
    }

    /** Sorted frame indices as inclusive runs: 0,1,2,5 → [[0,2],[5,5]]. */
    fun ranges(idx: Collection<Int>): JSONArray {
        val out = JSONArray()
        var from = -1; var to = -1
        for (i in idx.toSortedSet()) {
            if (from >= 0 && i == to + 1) { to = i; continue }
            if (from >= 0) out.put(JSONArray().put(from).put(to))
            from = i; to = i
        }
        if (from >= 0) out.put(JSONArray().put(from).put(to))
        return out
    }

    /** Bounds as [left, top, right, bottom] px, or JSON null when there are none. */
    fun rect(r: RectF?): Any = r?.let {
        JSONArray().put(r1(it.left)).put(r1(it.top)).put(r1(it.right)).put(r1(it.bottom))
    } ?: JSONObject.NULL

    /** PNG bytes of a bitmap (the bitmap is left for the caller to recycle). */
    fun png(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    // ---- puppets ----

    /** A puppet by id, name (any case) or index; may be left out when there is only one. */
    fun puppetIdx(p: Project, ref: String?): Int {
        val ps = p.rig.puppets
        if (ps.isEmpty()) throw OpsError("the project has no puppets (add_puppet)")
        val list = ps.joinToString(", ") { "${it.id} ${it.name}" }
        if (ref == null) {
            if (ps.size == 1) return 0
            throw OpsError("'puppet' is required (puppets: $list)")
        }
        ps.indexOfFirst { it.id == ref }.takeIf { it >= 0 }?.let { return it }
        ps.indexOfFirst { it.name.equals(ref.trim(), true) }.takeIf { it >= 0 }?.let { return it }
        ref.toIntOrNull()?.takeIf { it in ps.indices }?.let { return it }
        throw OpsError("puppet '$ref' not found (puppets: $list)")
    }

    /**
     * Where puppet [g] stands on frame [f]: the horizontal centre and the lowest point of its
     * bounds, in canvas px. The editor is left on frame [f]. Null when the puppet has no bounds.
     */
    fun puppetFeet(st: EditorState, g: Int, f: Int): FloatArray? {
        st.seek(f)
        val b = st.puppetBounds(g) ?: return null
        // puppetBounds pads the box by 6 px on every side; the feet are the unpadded bottom.
        return floatArrayOf((b.left + b.right) / 2f, b.bottom - 6f)
    }

    // ---- replies ----

    /**
     * The reply to a change: [out] plus ok, the number of operations applied and whether the
     * open editor showed the change live. A change that applied something is remembered in the
     * session's history (document, label, inverse ops) so the session can undo it; [film] marks
     * a film document.
     */
    fun done(s: McpSession, ch: OpsHub.Change, out: JSONObject = JSONObject(), film: Boolean = false): McpResult {
        if (ch.result.count > 0) synchronized(s.history) {
            s.history.addLast(Triple(if (film) "film:${ch.docId}" else ch.docId, ch.label, ch.result.inverse))
            while (s.history.size > HISTORY) s.history.removeFirst()
        }
        if (!out.has("ok")) out.put("ok", true)
        out.put("changes", ch.result.count).put("live", ch.live)
        return McpResult.json(out)
    }

    /** How many changes a session can undo. */
    private const val HISTORY = 50

    /**
     * Hands over an exported file: moved to [dest] when given (a folder keeps the file name, an
     * existing file is replaced), registered as jointo://export/<id>, and with [deliver]
     * "resource" also embedded when it is at most [McpAssets.EMBED_MAX] bytes. [extra] carries
     * the export's own facts (format, seconds...).
     */
    fun deliverExport(s: McpSession, out: File, dest: File?, deliver: String, extra: JSONObject): McpResult {
        val file = if (dest == null) out else {
            val target = if (dest.isDirectory) File(dest, out.name) else dest
            target.absoluteFile.parentFile?.mkdirs()
            if (target.absolutePath != out.absolutePath)
                Files.move(out.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            target
        }
        val id = McpAssets.registerExport(file)
        val uri = "jointo://export/$id"
        val o = JSONObject(extra.toString()).put("ok", true).put("path", file.absolutePath)
            .put("bytes", file.length()).put("uri", uri)
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", o.toString(1)))
        if (deliver == "resource") {
            // A link to the export resource (readable through resources/read), then the file itself.
            content.put(JSONObject().put("type", "resource_link").put("uri", uri).put("name", file.name)
                .put("mimeType", McpAssets.mime(file)).put("size", file.length()))
            if (file.length() <= McpAssets.EMBED_MAX) {
                content.put(JSONObject().put("type", "resource").put("resource", JSONObject()
                    .put("uri", uri).put("mimeType", McpAssets.mime(file))
                    .put("blob", Base64.getEncoder().encodeToString(file.readBytes()))))
                o.put("embedded", true)
            } else o.put("embedded", false)
                .put("note", "larger than ${McpAssets.EMBED_MAX / (1024 * 1024)} MB: read $uri or the path")
        }
        McpServer.progress(s, 1f, "done")
        return McpResult(content, structured = o)
    }

    // ---- project summary ----

    /**
     * The project at a glance, with the ids the tools take: size and timing, layers with their
     * elements and each element's frame ranges ("all" when it is on every frame), puppets,
     * effects, lights, audio clips, paths and the camera.
     */
    fun summary(p: Project): JSONObject {
        val n = p.frames.size
        val o = JSONObject().put("project_id", p.id).put("name", p.name)
            .put("width", p.width).put("height", p.height).put("fps", p.fps)
            .put("frame_count", n).put("seconds", r1(p.timelineSeconds))
            .put("key_mode", p.keyMode)
        if (p.keyMode) o.put("duration_s", r1(p.duration))
        o.put("background", if (p.bgImage != null) p.bgImage else OpsSchema.hex(p.bgColor))
        p.world?.let { o.put("world", JSONArray().put(r1(it.l)).put(r1(it.t)).put(r1(it.r)).put(r1(it.b))) }

        val layers = JSONArray()
        p.layers.forEachIndexed { li, l ->
            // Each element id, in first-seen order, with the frames it is on.
            val seen = LinkedHashMap<String, Pair<Element, MutableList<Int>>>()
            p.frames.forEachIndexed { fi, f ->
                f.layers.getOrNull(li)?.forEach { e -> seen.getOrPut(e.id) { e to ArrayList() }.second.add(fi) }
            }
            val els = JSONArray()
            for ((id, v) in seen) {
                val (e, fs) = v
                val j = JSONObject().put("id", id).put("kind", kindOf(e))
                    .put("frames", if (fs.size == n) "all" else ranges(fs))
                if (e is TextEl) j.put("text", e.text)
                p.rig.groupOf(e.bone).takeIf { it >= 0 }?.let { j.put("puppet", p.rig.puppets[it].id) }
                els.put(j)
            }
            layers.put(JSONObject().put("id", l.id).put("name", l.name).put("visible", l.visible)
                .put("locked", l.locked).put("elements", els))
        }
        o.put("layers", layers)

        o.put("puppets", JSONArray().apply { p.rig.puppets.forEach { g ->
            put(JSONObject().put("id", g.id).put("name", g.name).put("kind", g.kind)
                .put("bones", g.count).put("scale", r1(g.scale)))
        } })
        o.put("effects", JSONArray().apply { p.fx.forEach { e ->
            put(JSONObject().put("id", e.id).put("kind", e.kind)
                .put("start_frame", frameOf(p, e.start)).put("end_frame", lastFrameOf(p, e.end))
                .put("start_s", r1(e.start)).put("end_s", r1(e.end)))
        } })
        o.put("lights", JSONArray().apply { p.scene.lights.forEach { l ->
            put(JSONObject().put("id", l.id).put("kind", l.kind)
                .put("start_frame", frameOf(p, l.start)).put("end_frame", lastFrameOf(p, l.end)))
        } })
        o.put("audio_clips", JSONArray().apply { p.clips.forEach { c ->
            put(JSONObject().put("id", c.id).put("name", c.name)
                .put("start_frame", frameOf(p, c.start)).put("end_frame", lastFrameOf(p, c.start + c.duration))
                .put("start_s", r1(c.start)).put("seconds", r1(c.duration))
                .put("puppet", p.rig.puppets.getOrNull(c.puppet)?.id ?: JSONObject.NULL))
        } })
        o.put("paths", JSONArray().apply { p.paths.forEach { m ->
            put(JSONObject().put("id", m.id).put("start_frame", m.from).put("frames", m.len)
                .put("gait", m.gait.name.lowercase()).put("loop", m.loop))
        } })
        o.put("camera", JSONObject()
            .put("keys", p.tracks.firstOrNull { it.isCamera }?.keys?.size ?: 0)
            .put("follows", p.camFollow.size))
        if (p.comments.isNotEmpty()) o.put("comments", p.comments.size)
        return o
    }

    /** The element kind names the schema uses. */
    private fun kindOf(e: Element): String = when (e) {
        is Stroke -> "stroke"
        is Fill -> "fill"
        is Part -> "part"
        is ImageEl -> "image"
        is TextEl -> if (e.bubble != Bubble.NONE) "bubble" else "text"
        else -> "element"
    }
}
