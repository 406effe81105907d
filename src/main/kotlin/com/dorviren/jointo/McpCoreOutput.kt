/*
 * Turns a snapshot of the session's project into output through three MCP tools: a single rendered
 * frame as PNG, a grid of several frames in one PNG, and a full export. Each handler first takes
 * OpsHub.snapshot of the project, then checks or clamps its arguments before any rendering or
 * encoding starts. The two image tools draw through Renderer into a Bitmap, encode it with
 * McpTools.png and recycle the bitmap before building the result. Export packs the checked
 * arguments into ExportOpts, reports progress through McpServer.progress and hands the file to
 * McpTools.deliverExport. Both image tools use heightFor, so cells and frames keep the project's
 * aspect ratio.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import org.json.JSONArray
import org.json.JSONObject

/**
 * Core output tools: one frame as a PNG, a contact sheet of several frames, and the export of
 * the project through [Exporter] (the free watermark and the Pro sizes stay as in the app).
 */
object McpCoreOutput {

    /** Output height for [w] px wide, keeping the project's aspect. */
    private fun heightFor(p: Project, w: Int) = maxOf(2, Math.round(w.toFloat() * p.height / p.width))

    fun tools(): List<McpTool> = listOf(
        McpTool("render_frame", "Render frame",
            "Render one frame as it is exported, as a PNG to check your work. " +
                "width px (default 640, max 1920).",
            S.obj("frame" to S.int("", 0), "width" to S.int("image width px", 64)),
            readOnly = true) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            val fi = McpEd.frameOrTime(p, a, 0)
            // The width defaults to 640 and is clamped, so 3000 becomes 1920 and 10 becomes 64.
            val w = (A.int(a, "width") ?: 640).coerceIn(64, 1920)
            // For a 1920 x 1080 project and w=640 the height is 640 * 1080 / 1920 = 360; it is
            // never below 2.
            val h = heightFor(p, w)
            val b = Renderer.bitmap(p, fi, w, h)
            val png = McpTools.png(b)
            // The PNG bytes are taken before the bitmap is recycled, and the bitmap is not used
            // afterwards.
            b.recycle()
            McpResult.image(png, JSONObject().put("frame", fi).put("of", p.frames.size).put("size", "${w}x$h"))
        },

        McpTool("render_contact_sheet", "Render contact sheet",
            "Several frames in one PNG grid: frames [indices] (default count frames, up to 12, spread " +
                "over the timeline), columns (default 4), cell_width px (default 320).",
            S.obj("frames" to S.arr(S.int("", 0), "frame indices"),
                "count" to S.int("frames spread over the timeline when frames is not given", 1),
                "columns" to S.int("", 1), "cell_width" to S.int("", 32)), readOnly = true) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            val n = p.frames.size
            val k = (A.int(a, "count") ?: 12).coerceIn(1, 48)
            // Explicit indices are each resolved by frameIdx. Otherwise k frames are spread
            // evenly: with n=100 and k=12, index i maps to round(i * 99 / 11), giving 0, 9, 18 …
            // 99. With n ≤ k, every frame 0..n-1 is taken.
            val idx = a.optJSONArray("frames")?.let { arr -> (0 until arr.length()).map { McpTools.frameIdx(p, arr.getInt(it)) } }
                ?: (0 until minOf(k, n)).map { if (n <= k || k == 1) it else Math.round(it * (n - 1) / (k - 1f)) }.distinct()
            // A project with no frames, or an empty 'frames' array, ends up here.
            if (idx.isEmpty()) throw OpsError("'frames' is empty")
            // The 48 cap on count does not limit an explicit 'frames' list, so that list is
            // checked separately.
            if (idx.size > 48) throw OpsError("at most 48 frames")
            // Columns never exceed the frame count, so 3 frames with the default of 4 give 3
            // columns.
            val cols = (A.int(a, "columns") ?: 4).coerceIn(1, 12).coerceAtMost(idx.size)
            val cw = (A.int(a, "cell_width") ?: 320).coerceIn(32, 960)
            val ch = heightFor(p, cw)
            // Rounds up: 10 frames in 4 columns need 3 rows.
            val rows = (idx.size + cols - 1) / cols
            // Four columns of 960 px give 3840 px and pass; five would give 4800 and are refused
            // before any bitmap is allocated.
            if (cols * cw > 4096 || rows * ch > 8192) throw OpsError("the sheet would be too large: fewer frames or a smaller cell_width")
            val sheet = Bitmap.createBitmap(cols * cw, rows * ch, Bitmap.Config.ARGB_8888)
            val c = Canvas(sheet)
            // The dark fill also shows through the unused cells of a partial last row.
            c.drawColor(0xFF202020.toInt())
            idx.forEachIndexed { i, fi ->
                val save = c.save()
                // Cell i sits at column i % cols and row i / cols; with cols=4, i=5 lands at
                // column 1, row 1.
                c.translate((i % cols) * cw.toFloat(), (i / cols) * ch.toFloat())
                Renderer.render(c, p, fi, cw, ch)
                // Restoring after each cell stops the translations from adding up across cells.
                c.restoreToCount(save)
            }
            val png = McpTools.png(sheet)
            sheet.recycle()
            McpResult.image(png, JSONObject().put("frames", JSONArray(idx)).put("columns", cols)
                .put("cell", "${cw}x$ch"))
        },

        McpTool("export", "Export",
            "Export the project: format mp4 (default), gif, png (zip), apng or webm; size = long " +
                "side px (default 720; above 720 needs Jointo Pro); preset original, vertical, " +
                "square, wide; fps; from_frame / to_frame; quality normal or best; audio; name; " +
                "path = file or folder in the user's folders; deliver \"resource\" embeds files " +
                "≤ 8 MB. Free exports carry a small watermark.",
            S.obj("format" to S.str("", ExportFormat.entries.map { it.name.lowercase() }),
                "size" to S.int("long side px", 64),
                "preset" to S.str("", ExportPreset.entries.map { it.name.lowercase() }),
                "fps" to S.int("", 1), "from_frame" to S.int("", 0), "to_frame" to S.int("", 0),
                "quality" to S.str("", listOf("normal", "best")),
                "watermark" to S.bool("ignored without Jointo Pro: free exports always carry it"),
                "audio" to S.bool(""), "transparent" to S.bool("gif, png, apng, webm"),
                "repeat" to S.int("gif loops", 1), "name" to S.str("file name"),
                "path" to S.str("destination file or folder"),
                "deliver" to S.str("", listOf("path", "resource")))) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // The format defaults to mp4; the '!!' relies on that default always giving enumOf a
            // value.
            val fmt = A.enumOf(ExportFormat.entries.toTypedArray(), A.str(a, "format") ?: "mp4", "format") {
                listOf(it.name.lowercase()) }!!
            val side = A.int(a, "size") ?: 720
            if (side !in 64..2160) throw OpsError("size must be 64..2160")
            // Sizes from 64 to 720 are open to everyone; 721 to 2160 need Pro.
            if (side > 720 && !Pro.active) throw OpsError("$side needs Jointo Pro (free: up to 720)")
            val preset = A.enumOf(ExportPreset.entries.toTypedArray(), A.str(a, "preset") ?: "original", "preset") {
                listOf(it.name.lowercase()) }!!
            val quality = A.str(a, "quality") ?: "normal"
            if (quality !in setOf("normal", "best")) throw OpsError("quality must be normal or best")
            val from = A.int(a, "from_frame")?.let { McpTools.frameIdx(p, it) } ?: 0
            val to = A.int(a, "to_frame")?.let { McpTools.frameIdx(p, it) } ?: -1
            // The default 'to' of -1 skips this check, so only an explicit end frame is compared
            // with the start.
            if (to in 0 until from) throw OpsError("to_frame ($to) is before from_frame ($from)")
            // A missing fps is passed on as 0.
            val fps = A.int(a, "fps") ?: 0
            if (fps !in 0..60) throw OpsError("fps must be 1..60")
            val deliver = A.str(a, "deliver") ?: "path"
            if (deliver !in setOf("path", "resource")) throw OpsError("deliver must be path or resource")
            // The destination is checked for writing before the export runs, so a bad path fails
            // before any encoding is done.
            val dest = A.str(a, "path")?.let { McpPaths.check(it, true) }
            val transparent = A.bool(a, "transparent") == true
            if (transparent && fmt == ExportFormat.MP4) throw OpsError("mp4 cannot be transparent")
            // The watermark follows the licence, not the request.
            val watermark = !Pro.active || A.bool(a, "watermark") == true
            // repeat is clamped to 0..100, audio stays on unless it is explicitly false, and
            // "best" turns on both supersampling and dithering.
            val o = ExportOpts(fmt, side, preset, (A.int(a, "repeat") ?: 1).coerceIn(0, 100), watermark,
                transparent, fps, from, to, A.bool(a, "audio") != false,
                supersample = quality == "best", dither = quality == "best", name = A.str(a, "name"))
            McpServer.progress(s, 0f, "exporting")
            // Encoder progress is scaled by 0.98, so a fraction of 1 is reported as 0.98.
            val out = Exporter.export(p, o) { f -> McpServer.progress(s, f * 0.98f, "encoding") }
            val r = McpTools.deliverExport(s, out, dest, deliver, JSONObject()
                .put("format", fmt.name.lowercase()).put("watermark", watermark).put("size", side)
                .put("seconds", McpTools.r1(p.totalSeconds)))
            // Clients also read the file's final path as "file".
            r.structured?.let { it.put("file", it.getString("path")) }
            // Resource delivery returns the delivered result itself; path delivery returns only
            // its structured JSON, or an empty object when there is none.
            McpResult.json(r.structured ?: JSONObject()).let { if (deliver == "resource") r else it }
        },
    )
}
