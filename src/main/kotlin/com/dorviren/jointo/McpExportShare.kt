/*
 * Exposes MCP tools that publish exported MP4 videos, either as share links through the swappable
 * CollabApi client or as YouTube uploads, and that drive the recording studio. Each tool pairs a
 * JSON schema with a handler that receives the session and the argument object, validates the
 * arguments, throws OpsError on bad input and returns McpResult.json. Share handlers route every
 * client failure through apiError, so callers get a single error shape. The recording tools share
 * global state in RecControl: record_start begins a session on the UI thread and starts a daemon
 * thread that finishes the take after countdown plus max_seconds. record_stop can finish it
 * earlier, and both paths call RecControl.finish on Dispatchers.Main.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for sharing (share links, YouTube) and the recording studio. Starting / stopping a
 * recording goes through the same RecControl session the Studio UI shows, and only while the
 * Jointo window with its on-screen recording indicator is open.
 */
object McpExportShare {

    /**
     * Between them, NAMES and FILM cover all seven tool names built by tools(): the share and
     * YouTube tools here, and the recording tools in FILM.
     */
    val NAMES = setOf(
        "create_share_link", "list_shares", "delete_share",
        "youtube_upload",
    )
    val FILM = setOf("record_start", "record_stop", "record_status")
    /**
     * Tool tags: only delete_share removes data, and the four sharing tools talk to outside
     * services.
     */
    val DESTRUCTIVE = setOf("delete_share")
    val OPEN_WORLD = setOf("create_share_link", "list_shares", "delete_share", "youtube_upload")

    /** Share API client; replaceable from within the module. */
    @Volatile internal var api: CollabApi = CollabApi.default

    /** export_id or an absolute .mp4 path. */
    private fun video(a: JSONObject): File {
        // Resolves the video argument to a file from either an export id or a filesystem path.
        val id = A.str(a, "export_id"); val path = A.str(a, "path")
        // The equality test rejects both cases at once: neither argument given (true == true) and
        // both given (false == false).
        if ((id == null) == (path == null)) throw OpsError("pass exactly one of 'export_id' (from export) or 'path'")
        // An export id is looked up through McpAssets; a raw path is vetted by McpPaths.check as a
        // read.
        val f = if (id != null) McpAssets.exportFile(id)
            ?: throw OpsError("export '$id' not found (export returns export_id)")
        else McpPaths.check(path!!, write = false)
        // The extension check runs for both routes and ignores case, so "Clip.MP4" passes.
        if (!f.extension.equals("mp4", ignoreCase = true))
            throw OpsError("an MP4 video is required (export format mp4): ${f.name}")
        return f
    }

    /**
     * Returns Nothing, so a call can end a catch block and still type-check as the value of the
     * try. A null message falls back to the exception class name, and a CollabApiError code is
     * appended in parentheses.
     */
    private fun apiError(what: String, e: Throwable): Nothing =
        throw OpsError(what + " failed: " + (e.message ?: e.javaClass.simpleName) +
            ((e as? CollabApiError)?.code?.let { " ($it)" } ?: ""))

    /**
     * Nullable fields (review_status, expires, each comment's time_ms) are written as JSON null,
     * so every key is always present. The "approval" key carries reviewEnabled.
     */
    private fun shareJson(s: ApiShare) = JSONObject().put("id", s.id).put("url", s.url).put("title", s.title)
        .put("views", s.views).put("comments_enabled", s.commentsEnabled).put("approval", s.reviewEnabled)
        .put("review_status", s.reviewStatus ?: JSONObject.NULL).put("comment_count", s.commentCount)
        .put("expires", s.expiresAt ?: JSONObject.NULL)
        .put("comments", JSONArray().also { arr ->
            s.comments.forEach { c -> arr.put(JSONObject().put("id", c.id).put("kind", c.kind)
                .put("nickname", c.nickname).put("body", c.body).put("time_ms", c.timeMs ?: JSONObject.NULL)) }
        })

    /**
     * Handlers run synchronously and report failure only by throwing OpsError.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("create_share_link", "Create share link",
            "Upload an exported MP4 to a private watch page (watch.example) and get its link: " +
                "viewers can comment and approve / request changes. Needs the Jointo account signed in " +
                "inside Jointo. Thumbnail: frame of the selected project.",
            S.obj("export_id" to S.str("from export (mp4)"),
                "path" to S.str("absolute .mp4 path"),
                "title" to S.str("default project name"),
                "comments" to S.bool("allow comments (default true)"),
                "approval" to S.bool("ask for approval (default true)"),
                "frame" to S.int("thumbnail frame (default 0)", 0))) { s, a ->
            val video = video(a)
            // The session's selected project supplies the default title, the duration and the
            // thumbnail frame.
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // Trimming happens before the 120-character cut. A whitespace-only title therefore
            // becomes blank and is rejected on the next line.
            val title = (A.str(a, "title") ?: p.name).trim().take(120)
            if (title.isBlank()) throw OpsError("'title' is empty")
            // frameIdx picks the thumbnail frame from the optional "frame" argument.
            val thumb = thumbPng(p, McpTools.frameIdx(p, A.int(a, "frame")))
            val shared = try {
                // Duration is sent in milliseconds: 12.5 total seconds becomes 12500. Comments and
                // approval default to true when omitted.
                api.createShare(title, video, thumb, (p.totalSeconds * 1000).toLong(),
                    A.bool(a, "comments") ?: true, A.bool(a, "approval") ?: true)
            } catch (e: Exception) { apiError("create_share_link", e) }
            // The returned share is echoed in full, with "ok" added.
            McpResult.json(shareJson(shared).put("ok", true))
        },

        McpTool("list_shares", "List shares",
            "My share links with views, comments (with time), approval status and storage limits.",
            S.obj(),
            readOnly = true) { _, _ ->
            val (shares, limits) = try { api.shares() } catch (e: Exception) { apiError("list_shares", e) }
            // The storage limits from the same call are reported alongside the share list.
            val arr = JSONArray(); shares.forEach { arr.put(shareJson(it)) }
            McpResult.json(JSONObject().put("shares", arr).put("limits", JSONObject()
                .put("max_shares", limits.maxShares).put("storage_used", limits.storageUsed)
                .put("storage_quota", limits.storageQuota)))
        },

        McpTool("delete_share", "Delete share",
            "Delete a share link and its uploaded video (id from list_shares). The link stops working.",
            S.obj("id" to S.int("share id"), required = listOf("id"))) { _, a ->
            val id = A.int(a, "id")!!.toLong()
            // Only a successful delete reaches the response; any client error becomes OpsError.
            try { api.deleteShare(id) } catch (e: Exception) { apiError("delete_share", e) }
            McpResult.json(JSONObject().put("ok", true).put("deleted", id))
        },

        McpTool("youtube_upload", "Upload to YouTube",
            "Upload an exported MP4 to the YouTube account already connected in Jointo (Export › " +
                "YouTube). privacy default private. Returns the video link.",
            S.obj("export_id" to S.str("from export (mp4)"),
                "path" to S.str("absolute .mp4 path"),
                "title" to S.str("max 100 chars"),
                "description" to S.str(""),
                "privacy" to S.str("", YouTube.Privacy.entries.map { it.key }),
                "for_kids" to S.bool("made for kids (YouTube rule)"),
                required = listOf("title"))) { s, a ->
            if (YouTube.config() == null) throw OpsError("YouTube upload is not configured in this Jointo build")
            // Configuration and sign-in are checked before the video is resolved, so no file work
            // happens when an upload is impossible.
            if (!YouTube.signedIn) throw OpsError(
                "no YouTube account connected: connect it in Jointo first (Export › Upload to YouTube); the AI cannot sign in")
            val video = video(a)
            // Privacy defaults to "private" and is matched against each entry's key. The non-null
            // assertion relies on enumOf rejecting unknown values.
            val privacy = A.enumOf(YouTube.Privacy.entries.toTypedArray(), A.str(a, "privacy") ?: "private",
                "privacy") { listOf(it.key) }!!
            // The title is trimmed and cut to 100 characters and the description to 4900, with a
            // fixed tag list. for_kids is true only when passed as true.
            val meta = YouTube.Meta(A.str(a, "title")!!.trim().take(100),
                A.str(a, "description")?.take(4900) ?: "", listOf("Jointo"), privacy, A.bool(a, "for_kids") == true)
            val id = try {
                // Each upload fraction is forwarded as an MCP progress notification on this
                // session.
                YouTube.uploadSaved(video, meta) { frac -> McpServer.progress(s, frac, "uploading") }
            } catch (e: Exception) { throw OpsError("youtube_upload failed: " + (e.message ?: e.javaClass.simpleName)) }
            // The returned video id is turned into a watch link for the response.
            McpResult.json(JSONObject().put("ok", true).put("video_id", id)
                .put("url", YouTube.watchUrl(id)).put("privacy", privacy.key))
        },

        McpTool("record_status", "Recording status",
            "Recording studio state (recording, paused, seconds, saving) and capture sources: " +
                "displays and (Windows / macOS helper) windows for record_start.",
            S.obj(),
            readOnly = true) { _, _ ->
            val r = RecControl.session
            // Source listing failures are swallowed so status still answers. Permission then reads
            // null, and displays and windows come back empty.
            val src = runCatching { recSources() }.getOrNull()
            // With no session, "paused" reads false and "seconds" reads 0.0.
            McpResult.json(JSONObject().put("recording", r != null)
                .put("paused", r?.paused ?: false).put("seconds", r?.clock() ?: 0.0)
                .put("saving", RecControl.saving).put("countdown", RecControl.countdown)
                .put("error", RecControl.error ?: JSONObject.NULL)
                .put("screen_permission", src?.granted ?: JSONObject.NULL)
                .put("displays", JSONArray().also { arr -> src?.displays?.forEachIndexed { i, d ->
                    arr.put(JSONObject().put("index", i).put("id", d.id).put("width", d.w).put("height", d.h)) } })
                .put("windows", JSONArray().also { arr -> src?.windows?.take(60)?.forEach { w ->
                    arr.put(JSONObject().put("id", w.id).put("title", w.label).put("width", w.w).put("height", w.h)) } }))
        },

        McpTool("record_start", "Start recording",
            "Start the recording studio like the UI (red indicator always visible; the user can stop " +
                "it). Stops by itself after max_seconds and the take is added to a film. source " +
                "screen|window|region|none; camera none|bubble|narrator; mic default off.",
            S.obj("max_seconds" to S.int("hard limit 1–600", 1),
                "source" to S.str("", listOf("screen", "window", "region", "none")),
                "display" to S.int("display index (record_status)", 0),
                "window" to S.int("window id (record_status)"),
                "region" to S.obj("x" to S.int(""), "y" to S.int(""),
                    "w" to S.int("", 16), "h" to S.int("", 16),
                    required = listOf("x", "y", "w", "h")),
                "camera" to S.str("", listOf("none", "bubble", "narrator")),
                "corner" to S.str("", OverlayPlace.entries.map { it.name.lowercase() }),
                "mic" to S.bool(""),
                "fps" to S.int("15, 24 or 30", 1),
                "countdown" to S.int("seconds before start (default 3)", 0),
                required = listOf("max_seconds"))) { _, a ->
            val max = A.int(a, "max_seconds")!!
            // max_seconds must be 1–600, fps one of 15, 24 or 30, and countdown 0–10; each failure
            // names the argument.
            if (max !in 1..600) throw OpsError("'max_seconds' must be 1–600")
            val fps = A.int(a, "fps") ?: 30
            if (fps !in setOf(15, 24, 30)) throw OpsError("'fps' must be 15, 24 or 30")
            val countdown = A.int(a, "countdown") ?: 3
            if (countdown !in 0..10) throw OpsError("'countdown' must be 0–10")
            val screenMode = A.str(a, "source") ?: "screen"
            // The camera value "bubble" selects RecCam.BUBBLE; every other value must equal an
            // entry's key.
            val cam = A.enumOf(RecCam.entries.toTypedArray(), A.str(a, "camera") ?: "none",
                "camera") { listOf(if (it == RecCam.BUBBLE) "bubble" else it.key) }!!
            // Recording needs a screen source, a camera, or both.
            if (screenMode == "none" && cam == RecCam.NONE)
                throw OpsError("nothing to record: pick a source or a camera")
            // The UI window must exist because the recording indicator lives there.
            if (GraphicsEnvironment.isHeadless() || AppWindow.window == null)
                throw OpsError("recording needs the Jointo window open (its on-screen recording indicator must be visible)")
            // Only one session may exist at a time.
            if (RecControl.session != null) throw OpsError("a recording is already running (record_stop)")
            // Unlike record_status, a failure to list sources aborts the start.
            val src = recSources()
            val target: RecTarget? = when (screenMode) {
                "none" -> null
                "region" -> {
                    val r = a.optJSONObject("region")
                        ?: throw OpsError("'region' is required for source region")
                    val rect = Rectangle(A.int(r, "x")!!, A.int(r, "y")!!, A.int(r, "w")!!, A.int(r, "h")!!)
                    // A region is assigned to the display that contains its top-left corner,
                    // falling back to the first display.
                    val display = src.displays.firstOrNull { Rectangle(it.x, it.y, it.w, it.h).contains(rect.x, rect.y) }
                        ?: src.displays.firstOrNull()
                    RecTarget(RecMode.REGION, display, null, rect)
                }
                "window" -> {
                    val id = (A.int(a, "window") ?: throw OpsError(
                        "'window' is required for source window (record_status lists windows)")).toLong()
                    val w = src.windows.firstOrNull { it.id == id }
                        ?: throw OpsError("window $id not found (record_status)")
                    // Window capture uses the window's current bounds as the capture rectangle.
                    RecTarget(RecMode.WINDOW, null, w, Rectangle(w.x, w.y, w.w, w.h))
                }
                "screen" -> {
                    // The display index defaults to 0; an index past the end yields null and is
                    // rejected.
                    val display = src.displays.getOrNull(A.int(a, "display") ?: 0)
                        ?: throw OpsError("display not found (record_status)")
                    RecTarget(RecMode.SCREEN, display)
                }
                else -> throw OpsError("unknown source '$screenMode' (valid: screen, window, region, none)")
            }
            // Permission matters only for screen capture, so a camera-only take skips this check.
            if (target != null && !src.granted) throw OpsError(
                "screen recording permission is missing (System Settings › Privacy & Security › Screen Recording)")
            val settings = Prefs.of("jointo")
            // The camera saved under "mocap.camera" is preferred; otherwise the first listed
            // device is used, and an empty list is an error.
            val device = if (cam != RecCam.NONE) (Cameras.backend?.list()?.devices ?: emptyList())
                .let { it.firstOrNull { d -> d.id == settings.getString("mocap.camera", null) } ?: it.firstOrNull() }
                ?: throw OpsError("no camera found") else null
            // Output width is fixed at 1920 and the overlay corner defaults to bottom_right.
            val opts = RecOpts(target, fps, 1920,
                mic = A.bool(a, "mic") == true,
                micName = settings.getString("voice.mic", null),
                cam = cam, camDevice = device,
                place = A.enumOf(OverlayPlace.entries.toTypedArray(), A.str(a, "corner") ?: "bottom_right",
                    "corner") { listOf(it.name.lowercase()) }!!)
            // Starting runs on the UI thread.
            OpsHub.onUi { RecControl.begin(opts, countdown, OpsHub.films, OpsHub.editor) }
            // The session is captured so the limit thread acts only on this take; a null session
            // makes the thread exit.
            val sess = RecControl.session
            Thread({
                // Hard auto-stop after countdown + max.
                runCatching { Thread.sleep((countdown + max) * 1000L + 300L) }
                // If the take still has not started, the thread polls every 200 ms until it
                // starts, errors or is replaced.
                while (sess != null && RecControl.session === sess && !sess.started && sess.error == null)
                    Thread.sleep(200)
                // If record_stop or the UI has already ended this take, there is nothing left to
                // do.
                if (sess == null || RecControl.session !== sess) return@Thread
                // The thread tops up to max by the session clock: a clock of 58.2 with max 60
                // sleeps 1.8 s more, and never a negative amount.
                val left = (max - sess.clock()).coerceAtLeast(0.0)
                if (left > 0) Thread.sleep((left * 1000).toLong())
                // The thread finishes only if this take is still current and no save is in
                // progress. A failing finish is swallowed because there is no caller to report to.
                if (RecControl.session === sess && !RecControl.saving) runCatching {
                    runBlocking(Dispatchers.Main) { RecControl.finish() }
                }
            }, "jointo-mcp-rec-limit").apply { isDaemon = true }.start()
            McpResult.json(JSONObject().put("ok", true).put("recording", true)
                .put("countdown", countdown).put("max_seconds", max)
                .put("source", screenMode).put("camera", cam.key).put("mic", opts.mic)
                .put("note", "call record_stop to finish earlier; the take is added to a film (film profile)"))
        },

        McpTool("record_stop", "Stop recording",
            "Stop the running recording (same as the indicator's Stop): encodes it and adds the take to a film; returns the film id.",
            S.obj()) { _, _ ->
            if (RecControl.session == null) throw OpsError("no recording is running")
            // finish returns null when saving fails; the recorder's error text is appended when
            // present.
            val added = runBlocking(Dispatchers.Main) { RecControl.finish() }
                ?: throw OpsError("the recording could not be saved" +
                    (RecControl.error?.let { ": $it" } ?: ""))
            // The response names the film the take was added to and the project ids it produced.
            McpResult.json(JSONObject().put("ok", true).put("film_id", added.film.id).put("film", added.film.name)
                .put("projects", JSONArray(added.projectIds)))
        },
    )
}
