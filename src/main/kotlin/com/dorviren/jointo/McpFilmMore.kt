/*
 * Implements the film tools a session can call: reading the selected film as JSON, rendering one
 * frame as a PNG, exporting an MP4, and editing shots, overlays, texts, sounds, the aspect and the
 * film itself. Most handlers resolve the session's film with McpTools.filmOf and check their
 * arguments. Edits then run inside OpsHub.filmMacro under a label, and the change plus the result
 * JSON go back through done. Reads and pre-checks work on OpsHub.filmSnapshot, and the project map
 * from projectsFor is built from a snapshot before any macro. That map then feeds the FilmPlayer
 * layout, trim and split helpers. Bad input is thrown as OpsError, often naming film_get_state so
 * the caller can look up valid ids.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** MCP tools that inspect and edit the selected film. */
object McpFilmMore {

    /**
     * Four tool names from this object: film_export writes a file and may overwrite one,
     * film_delete_items and film_trash remove content, and film_set_aspect reframes the film or
     * makes a copy in another ratio.
     */
    val DESTRUCTIVE = setOf("film_export", "film_delete_items", "film_set_aspect", "film_trash")

    /**
     * Canonical position names in schema order. positionOf returns exactly these strings, and
     * positionStyle's error message lists them.
     */
    val POSITIONS = listOf("bottom_left", "center", "bottom")

    /** Audio file types a film takes (as the audio file dialogs offer them). */
    private val audioExts get() = FileDialogs.AUDIO

    /**
     * Unpacks the change and result JSON that OpsHub.filmMacro returns and hands both to
     * McpTools.done with a fixed true flag. Every editing tool in this object ends through here.
     */
    private fun done(s: McpSession, r: Pair<OpsHub.Change, JSONObject>): McpResult =
        McpTools.done(s, r.first, r.second, true)

    /** Optional number [k] of [a]; throws when it lies outside [lo]..[hi]. */
    internal fun range(a: JSONObject, k: String, lo: Float, hi: Float): Float? =
        A.num(a, k)?.also {
            // A present value outside lo..hi throws, and both bounds are inclusive. Inside the
            // range the value comes back unchanged, so callers apply it with ?.let. Example:
            // range(a, "volume", 0f, 2f) throws for 2.5 and returns 1.5 for 1.5.
            if (it < lo || it > hi)
                throw OpsError("'$k' must be between ${McpTools.r1(lo)} and ${McpTools.r1(hi)} " +
                        "(got ${McpTools.r1(it)})")
        }

    /**
     * Maps the position argument, lowercased, to a text style, with several aliases per style. For
     * example "Lower_Third" becomes lower_third and gives LOWER. Returns null when no position is
     * given and throws for any other word.
     */
    internal fun positionStyle(a: JSONObject): FilmTextStyle? {
        val v = A.str(a, "position")?.lowercase() ?: return null
        return when (v) {
            "bottom_left", "lower", "lower_third" -> FilmTextStyle.LOWER
            "center", "middle", "centre" -> FilmTextStyle.TITLE
            "bottom", "subtitle" -> FilmTextStyle.CAPTION
            else -> throw OpsError("position must be ${POSITIONS.joinToString()} (got '$v')")
        }
    }

    /**
     * Inverse of positionStyle for reporting: LOWER and CAPTION have their own names, and every
     * other style reads as center.
     */
    private fun positionOf(st: FilmTextStyle): String = when (st) {
        FilmTextStyle.LOWER -> "bottom_left"
        FilmTextStyle.CAPTION -> "bottom"
        else -> "center"
    }

    /**
     * Rounds to three decimals for the JSON output. Example: 1.23456f times 1000 is 1234.56, which
     * rounds to 1235 and gives 1.235.
     */
    private fun r3(v: Float): Double = Math.round(v * 1000.0) / 1000.0

    /** Projects used by the film's scene shots and overlays that can still be loaded. */
    internal fun projectsFor(f: Film): Map<String, Project> =
        (f.shots.filter { it.kind == "scene" }.mapNotNull { it.projectId } +
                f.overlays.map { it.projectId })
            .distinct()
            .mapNotNull { pid -> runCatching { OpsHub.snapshot(pid) }.getOrNull()?.let { pid to it } }
            .toMap()

    /**
     * Finds a shot by id in f. A null or unknown id throws, and the message lists every existing
     * shot id so the caller can retry.
     */
    private fun shotOf(f: Film, id: String?): Shot =
        f.shots.firstOrNull { it.id == id }
            ?: throw OpsError(
                "shot '${id ?: ""}' not found (film_get_state lists shot ids: " +
                        f.shots.joinToString { it.id } + ")",
            )

    /**
     * Same lookup for texts; overlayOf and soundOf below do the same for overlays and voices.
     * Unlike shotOf, these errors point to film_get_state instead of listing the ids.
     */
    private fun textOf(f: Film, id: String?): FilmText =
        f.texts.firstOrNull { it.id == id }
            ?: throw OpsError("text '${id ?: ""}' not found (film_get_state lists text ids)")

    private fun overlayOf(f: Film, id: String?): Overlay =
        f.overlays.firstOrNull { it.id == id }
            ?: throw OpsError("overlay '${id ?: ""}' not found (film_get_state lists overlay ids)")

    private fun soundOf(f: Film, id: String?): AudioClip =
        f.voices.firstOrNull { it.id == id }
            ?: throw OpsError("sound '${id ?: ""}' not found (film_get_state lists sound ids)")

    /**
     * Only the lowercase enum name of each OverlayPlace entry counts as a match.
     */
    private fun place(v: String?): OverlayPlace? =
        A.enumOf(OverlayPlace.entries.toTypedArray(), v, "place") { listOf(it.name.lowercase()) }

    /**
     * Builds the full JSON picture of the film that film_get_state returns. Shot times come from
     * FilmPlayer.layout over the given projects. A shot whose project is absent from the map gets
     * no segment and is reported as missing rather than with start and end.
     */
    fun state(f: Film, projects: Map<String, Project>): JSONObject {
        val segs = FilmPlayer.layout(f, projects)
        // Film length in seconds from the laid-out segments, reported rounded. fps is always
        // written as 24, whatever the film holds.
        val total = FilmPlayer.total(f, segs)
        val o = JSONObject()
            .put("id", f.id).put("name", f.name)
            .put("width", f.width).put("height", f.height)
            .put("aspect", Reframe.aspectOf(f.width, f.height)?.mcpName ?: JSONObject.NULL)
            .put("seconds", r3(total)).put("fps", 24)
        // The music entry is null when the film has no music. Its name falls back from musicName
        // to MusicTrack's label for the src, then to the file name without extension. Example: a
        // src ending in intro.mp3 with neither set reports intro.
        val m = f.music
        o.put("music", if (m == null) JSONObject.NULL else JSONObject()
            .put("src", m)
            .put("name", f.musicName ?: MusicTrack.of(m)?.label
            ?: File(m).nameWithoutExtension)
            .put("start", r3(f.musicStart)).put("volume", r3(f.musicVolume))
            .put("fade_in", r3(f.musicFadeIn)).put("fade_out", r3(f.musicFadeOut))
            .put("ducking", "automatic: lowered to 40% while clips, characters or sounds play audio"))
        val shots = JSONArray()
        // Segments are matched by reference (===), not by id, so each shot finds exactly the
        // segment FilmPlayer.layout built for that object.
        f.shots.forEachIndexed { i, s ->
            val sg = segs.firstOrNull { it.shot === s }
            val p = s.projectId?.let { projects[it] }
            val j = JSONObject().put("id", s.id).put("index", i).put("kind", s.kind)
            // Skipped shots still appear with their index, but carry a missing note in place of
            // start, end and length.
            if (sg != null) j.put("start", r3(sg.start)).put("end", r3(sg.end)).put("length", r3(sg.length))
            else j.put("missing", "scene project not found; the shot is skipped")
            // One branch of fields per kind. Title cards report their text, colour and own
            // seconds; video shots report their file. Anything else is reported as a scene, with
            // project id, project name and repeat count.
            if (s.isTitle) j.put("title", s.title).put("subtitle", s.subtitle)
                .put("color", OpsSchema.hex(s.color)).put("seconds", r3(s.seconds))
            else if (s.isVideo) j.put("video", s.video ?: JSONObject.NULL)
            else j.put("project", s.projectId ?: JSONObject.NULL)
                .put("project_name", p?.name ?: JSONObject.NULL)
                .put("repeat", s.repeat)
            // Trim, speed and audio fields are written for every non-title shot. source_seconds
            // comes from FilmPlayer.sourceLength with the shot's project.
            if (!s.isTitle) j.put("source_seconds", r3(FilmPlayer.sourceLength(s, p)))
                .put("trim_in", r3(s.trimIn)).put("trim_out", r3(s.trimOut))
                .put("speed", r3(s.speed))
                .put("muted", s.muted).put("volume", r3(s.volume))
            // Every shot, title cards included, reports its transition in lowercase along with the
            // transition length in seconds.
            j.put("transition", s.transition.name.lowercase()).put("transition_seconds", r3(s.trSec))
            shots.put(j)
        }
        val ovs = JSONArray()
        for (ov in f.overlays) {
            // Overlays whose project could not be loaded still appear, with project_name null. The
            // say field is written only when the overlay has speech.
            val p = projects[ov.projectId]
            ovs.put(JSONObject().put("id", ov.id).put("project", ov.projectId)
                .put("project_name", p?.name ?: JSONObject.NULL)
                .put("start", r3(ov.start)).put("length", r3(ov.length))
                .put("end", r3(ov.end)).put("trim_in", r3(ov.trimIn))
                .put("place", ov.place.name.lowercase()).put("scale", r3(ov.scale))
                .put("muted", ov.muted).put("volume", r3(ov.volume))
            .apply { if (ov.speech.isNotEmpty()) put("say", ov.speech) })
        }
        // The shorter film side is the reference passed to FilmTypo.sizeOf, so a 1080x1920 film
        // passes 1080.
        val fm = minOf(f.width, f.height).toFloat()
        val texts = JSONArray()
        // Typography values come from FilmTypo helpers rather than raw fields. A null textColor is
        // reported as opaque white and a null lineH as 1. alignOf's index 0, 1 or 2 picks left,
        // center or right.
        for (t in f.texts) texts.put(JSONObject()
            .put("id", t.id).put("text", t.text).put("sub", t.sub)
            .put("start", r3(t.start)).put("length", r3(t.length)).put("end", r3(t.end))
            .put("style", t.style.name.lowercase()).put("position", positionOf(t.style))
            .put("color", OpsSchema.hex(t.color)).put("text_color", OpsSchema.hex(t.textColor ?: 0xFFFFFFFF.toInt()))
            .put("font", t.fontId ?: JSONObject.NULL)
            .put("font_name", FilmTypo.nameOf(t))
            .put("weight", FilmTypo.weightOf(t))
            .put("size", r3(FilmTypo.sizeOf(t, fm)))
            .put("align", listOf("left", "center", "right")[FilmTypo.alignOf(t)])
            .put("line_height", r3(t.lineH ?: 1f))
            .put("effects", t.tfx?.toJson() ?: JSONObject.NULL)
            .put("animation", t.anim?.takeIf { !it.isEmpty }?.summary() ?: JSONObject.NULL)
            .apply { t.source?.let { put("source", it) } })
        val voices = JSONArray()
        // A sound is flagged as sfx when SfxTrack.of recognises its src.
        for (c in f.voices) voices.put(JSONObject()
            .put("id", c.id).put("name", c.name).put("src", c.src)
            .put("start", r3(c.start)).put("seconds", r3(c.duration))
            .put("volume", r3(c.volume))
            .put("sfx", SfxTrack.of(c.src) != null))
        // The sounds key holds the film's voices list; the JSON key and the field name differ.
        o.put("shots", shots).put("overlays", ovs).put("texts", texts).put("sounds", voices)
        return o
    }

    /**
     * All tools from this object in group order: read-only inspection, main-track clip edits,
     * layers and texts, then film-level actions.
     */
    fun tools(): List<McpTool> = readTools() + clipTools() + layerTools() + filmTools()

    private fun readTools(): List<McpTool> = listOf(
        McpTool(
            "film_get_state", "Get film state",
            "Everything in the selected film with ids, to inspect before editing: shots " +
                "(start/end/length in film seconds, kind, title fields, trim_in/trim_out source " +
                "seconds, speed, repeat, muted/volume, transition), character overlays, texts " +
                "(style, position, colours, typography, effects), sounds and music (with " +
                "automatic ducking).",
            S.obj(), readOnly = true,
        ) { s, _ ->
            val f = OpsHub.filmSnapshot(McpTools.filmOf(s))
            // Projects are resolved from this same snapshot, so the reported timings use the same
            // layout that rendering and export compute.
            McpResult.json(state(f, projectsFor(f)))
        },

        McpTool(
            "film_render_frame", "Render film frame",
            "Render the selected film at 'time' seconds exactly as exported (transitions, " +
                "characters, texts) as a PNG to check your work. width default 640 (max 1920).",
            S.obj(
                "time" to S.num("film seconds (default 0)"),
                "width" to S.int("image width px", 64),
            ), readOnly = true,
        ) { s, a ->
            val f = OpsHub.filmSnapshot(McpTools.filmOf(s))
            // Same projectsFor and FilmPlayer.layout pair as state and export, so the frame
            // matches the timeline film_get_state reports.
            val projects = projectsFor(f)
            val segs = FilmPlayer.layout(f, projects)
            val total = FilmPlayer.total(f, segs)
            val t = A.num(a, "time") ?: 0f
            // A time up to 0.001 s past the end is accepted, which covers the three-decimal
            // rounding of the reported length. Negative times and anything later throw.
            if (t < 0f || t > total + 0.001f)
                throw OpsError("time must be between 0 and ${r3(total)} (the film length)")
            // Width defaults to 640 and is clamped rather than rejected: 20 becomes 64 and 5000
            // becomes 1920.
            val w = (A.int(a, "width") ?: 640).coerceIn(64, 1920)
            // Height keeps the film ratio with a floor of 2 px. At width 640, a 1920x1080 film
            // gives 640*1080/1920 = 360. A 1080x1920 film gives 1137.8, which rounds to 1138.
            val h = maxOf(2, Math.round((w * f.height).toFloat() / f.width))
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // use closes ExportFrames once drawing finishes, including when FilmPlayer.draw
            // throws.
            FilmPlayer.ExportFrames().use { frames ->
                val c = Canvas(b)
                // The canvas starts opaque black, so anything FilmPlayer.draw leaves unpainted
                // comes out black rather than transparent in the PNG.
                c.drawColor(0xFF000000.toInt())
                FilmPlayer.draw(c, segs, t, w, h, f, projects, frames)
            }
            val png = McpTools.png(b)
            // The bitmap is recycled only after McpTools.png has produced the image data.
            b.recycle()
            McpResult.image(png, JSONObject().put("time", r3(t)).put("of", r3(total))
                .put("size", "${w}x$h"))
        },

        McpTool(
            "film_export", "Export film",
            "Export the selected film as one MP4 (H.264, 24 fps, music and sounds mixed in " +
                "AAC). size = long side px: 480, 720 (default), 1080 or 2160 (1080+ needs " +
                "Jointo Pro; free exports carry a small watermark). path = file or folder in the " +
                "user's folders (default Documents/Jointo; an existing file is overwritten). " +
                "deliver \"resource\" embeds files ≤ 8 MB.",
            S.obj(
                "size" to S.int("480, 720, 1080 or 2160", 128),
                "path" to S.str("destination file or folder"),
                "deliver" to S.str("path (default) or resource", listOf("path", "resource")),
            ),
        ) { s, a ->
            val f = OpsHub.filmSnapshot(McpTools.filmOf(s))
            // Size is the long side in pixels and must be one of four values. 1080 and 2160 also
            // require Pro.active, so a session without it can only use 480 or 720.
            val h = A.int(a, "size") ?: 720
            if (h !in listOf(480, 720, 1080, 2160))
                throw OpsError("size must be 480, 720, 1080 or 2160")
            if (h >= 1080 && !Pro.active)
                throw OpsError("$h needs Jointo Pro (free: 480 or 720)")
            // Delivery mode and destination path are both checked before encoding begins, so a bad
            // value fails before any export work.
            val deliver = A.str(a, "deliver") ?: "path"
            if (deliver !in setOf("path", "resource"))
                throw OpsError("deliver must be path or resource")
            val dest = A.str(a, "path")?.let { McpPaths.check(it, true) }
            val projects = projectsFor(f)
            // A laid-out length of zero or less is refused before FilmPlayer.export is called.
            if (FilmPlayer.total(f, FilmPlayer.layout(f, projects)) <= 0f)
                throw OpsError("the film is empty (film_add_shot)")
            // The watermark flag is the inverse of Pro.active. Encoding progress is scaled by
            // 0.98, so a finished encode reports 98% and delivery follows afterwards.
            val out = FilmPlayer.export(f, projects, h, !Pro.active) { frac ->
                McpServer.progress(s, frac * 0.98f, "encoding film")
            }
            // The length is recomputed with a fresh layout of the same snapshot and projects, so
            // it equals the length checked above.
            val extra = JSONObject().put("format", "mp4").put("watermark", !Pro.active)
                .put("seconds", r3(FilmPlayer.total(f, FilmPlayer.layout(f, projects))))
            McpTools.deliverExport(s, out, dest, deliver, extra)
        },
    )

    /**
     * Tools that add, edit, split, duplicate, delete and reorder items. Every mutation runs inside
     * OpsHub.filmMacro under a label.
     */
    private fun clipTools(): List<McpTool> = listOf(
        McpTool(
            "film_add_media", "Add media to film",
            "Add a file (absolute path in the user's folders or asset:<id> from import_asset): " +
                "video (mp4/mov, H.264) → video shot; image (png/jpg/webp/gif/bmp) → still scene " +
                "shot (3 s, background = the image); audio (wav/mp3/m4a/aac/aiff) → sound / " +
                "voice-over at 'start'. Files are copied into Jointo's storage. at = shot insert " +
                "position (default end).",
            S.obj(
                "path" to S.str("media file or asset:<id>"),
                "at" to S.int("shot insert position (default end)", 0),
                "start" to S.num("audio: film seconds (default 0)"),
                "transition" to S.str("transition into the new shot",
                    Transition.entries.map { it.name.lowercase() }),
                required = listOf("path"),
            ),
        ) { s, a ->
            val file = McpPaths.check(A.str(a, "path")!!, false)
            // File type is decided in three tiers: VideoFiles.isVideo first, then the image
            // extensions, then the audio extensions. Any other extension throws with all three
            // lists.
            val ext = file.extension.lowercase()
            val fid = McpTools.filmOf(s)
            // The snapshot f0 feeds FilmMedia while the new clip or shot is built before the macro
            // starts. The macro itself only inserts the finished item.
            val f0 = OpsHub.filmSnapshot(fid)
            // transition is parsed up front, so an unknown name fails before any file is read. It
            // is used only by the shot branch, never for audio.
            val tr0 = A.enumOf(Transition.entries.toTypedArray(), A.str(a, "transition"),
                "transition") { listOf(it.name.lowercase()) }
            if (!VideoFiles.isVideo(file) && ext !in FileDialogs.IMAGES) {
                if (ext !in audioExts)
                    throw OpsError("unsupported file type '.$ext' (video: " +
                            VideoFiles.EXT.joinToString() + "; image: " +
                            FileDialogs.IMAGES.joinToString() + "; audio: " +
                            audioExts.joinToString() + ")")
                // Audio start defaults to 0 and must not be negative. The at and transition
                // arguments play no part for sounds.
                val st = A.num(a, "start") ?: 0f
                if (st < 0f) throw OpsError("start must be ≥ 0")
                // A null from FilmMedia.audioClip is reported as an unreadable file. The clip is
                // built before the macro, so that failure leaves the film untouched.
                val c = FilmMedia.audioClip(file, f0, st)
                    ?: throw OpsError("cannot read the audio file: ${file.name}")
                done(s, OpsHub.filmMacro(fid, tr("Ses ekle")) { ff ->
                    ff.voices.add(c)
                    JSONObject().put("sound_id", c.id).put("seconds", r3(c.duration))
                })
            } else {
                // Images become a scene through FilmMedia.sceneFromImage inside OpsHub.onUi, and
                // then a still shot is made from that scene. Videos go straight to
                // FilmMedia.videoShot.
                val shot = if (!VideoFiles.isVideo(file)) {
                    OpsHub.onUi { FilmMedia.sceneFromImage(OpsHub.store, f0, file) }
                        ?.let { FilmMedia.stillShot(it) }
                        ?: throw OpsError("cannot read the image: ${file.name}")
                } else {
                    FilmMedia.videoShot(file)
                        ?: throw OpsError("cannot read the video (H.264 MP4 / MOV only): ${file.name}")
                }
                tr0?.let { shot.transition = it }
                // The insert index defaults to the end and is clamped. With 3 shots, at = 10
                // appends at index 3 and at = -1 inserts at 0.
                done(s, OpsHub.filmMacro(fid, tr("Medya ekle")) { ff ->
                    (A.int(a, "at") ?: ff.shots.size)
                        .coerceIn(0, ff.shots.size).let { ff.shots.add(it, shot) }
                    // project_id is added only when the new shot has a projectId.
                    JSONObject().put("shot_id", shot.id).put("kind", shot.kind)
                        .apply { shot.projectId?.let { put("project_id", it) } }
                })
            }
        },

        McpTool(
            "film_update_shot", "Update film shot",
            "Edit a shot (main track clip). Title cards: title, subtitle, color, seconds " +
                "(0.2..600). Scene / video clips: speed 0.5..2, trim_in / trim_out (seconds cut " +
                "from the source start / end; a scene's trim_out may be negative to loop it " +
                "longer), length (film seconds; trims or extends the end like dragging the clip " +
                "edge), reset_trim, repeat 1..50 (scenes), muted, volume 0..2. Transitions: " +
                "film_set_transition.",
            S.obj(
                "shot" to S.str("shot id"),
                "title" to S.str(""),
                "subtitle" to S.str(""),
                "color" to S.color("title card colour"),
                "seconds" to S.num("title card length s"),
                "speed" to S.num("0.5..2"),
                "trim_in" to S.num("source seconds"),
                "trim_out" to S.num("source seconds"),
                "length" to S.num("clip length in film seconds"),
                "reset_trim" to S.bool(""),
                "repeat" to S.int("scene repeat count", 1),
                "muted" to S.bool("clip audio off"),
                "volume" to S.num("clip audio 0..2"),
                required = listOf("shot"),
            ),
        ) { s, a ->
            val fid = McpTools.filmOf(s)
            // The project map is built from a snapshot before the macro. Inside it,
            // FilmPlayer.trim and clipLength receive the shot's project from this map.
            val projects = projectsFor(OpsHub.filmSnapshot(fid))
            done(s, OpsHub.filmMacro(fid, tr("Klibi düzenle")) { f ->
                val sh = shotOf(f, A.str(a, "shot"))
                val p = sh.projectId?.let { projects[it] }
                // Keys are split by shot kind. A title card rejects any clip key, and a scene or
                // video clip rejects any title key. The error names the first offending key in
                // list order, so sending speed to a title card throws naming speed.
                val titleOnly = listOf("title", "subtitle", "color", "seconds")
                val clipOnly = listOf("speed", "trim_in", "trim_out", "length", "reset_trim",
                    "muted", "volume", "repeat")
                if (sh.isTitle) clipOnly.firstOrNull { a.has(it) }?.let {
                    throw OpsError("'$it' is for scene / video clips; title cards use title, " +
                            "subtitle, color, seconds")
                }
                else titleOnly.firstOrNull { a.has(it) }?.let {
                    throw OpsError("'$it' is only for title cards")
                }
                // repeat is also refused for video shots, which leaves it to scene shots only.
                if (a.has("repeat") && sh.isVideo)
                    throw OpsError("'repeat' is for scene clips (video clips: trim / speed)")
                A.str(a, "title")?.let { sh.title = it }
                // subtitle is assigned whenever the key is present, so sending an empty string
                // clears it.
                if (a.has("subtitle")) sh.subtitle = a.optString("subtitle", "")
                A.color(a, "color")?.let { sh.color = it }
                range(a, "seconds", 0.2f, 600f)?.let { sh.seconds = it }
                // Speed is applied before the trims because the trim deltas below are divided by
                // sh.speed, so they use the new speed.
                range(a, "speed", 0.5f, 2f)?.let { FilmPlayer.setSpeed(sh, it) }
                // reset_trim runs before trim_in and trim_out, so sending all three sets the trims
                // starting from zero.
                if (A.bool(a, "reset_trim") == true) {
                    sh.trimIn = 0f
                    sh.trimOut = 0f
                }
                // trim_in is an absolute source position, turned into a change in film seconds for
                // FilmPlayer.trim. Example: current trimIn 1, requested 3, speed 2 gives (3 - 1) /
                // 2 = 1.
                A.num(a, "trim_in")?.let { v ->
                    if (v < 0f) throw OpsError("trim_in must be ≥ 0")
                    FilmPlayer.trim(sh, p, true, (v - sh.trimIn) / sh.speed)
                }
                // trim_out uses the same formula on the end with the sign flipped, because a
                // larger cut means a shorter clip. Example: trimOut 0, requested 2, speed 1 gives
                // -2. Scene shots may ask for a negative trim_out; video shots may not.
                A.num(a, "trim_out")?.let { v ->
                    if (sh.isVideo && v < 0f) throw OpsError("a video's trim_out must be ≥ 0")
                    FilmPlayer.trim(sh, p, false, -(v - sh.trimOut) / sh.speed)
                }
                // length is applied last, as a change at the end measured from the current clip
                // length. A 5 s clip asked for 8 s gets +3, so length overrides any trim_out sent
                // in the same call.
                range(a, "length", 0.2f, 3600f)?.let { v ->
                    FilmPlayer.trim(sh, p, false, v - FilmPlayer.clipLength(sh, p))
                }
                A.int(a, "repeat")?.let {
                    // repeat outside 1..50 throws; the range check and the assignment share this
                    // line.
                    if (it !in 1..50) throw OpsError("repeat must be 1..50"); sh.repeat = it
                }
                A.bool(a, "muted")?.let { sh.muted = it }
                range(a, "volume", 0f, 2f)?.let { sh.volume = it }
                // The reply reports the clip length after all the edits above. Non-title shots
                // also report trims and speed.
                JSONObject().put("shot_id", sh.id)
                    .put("length", r3(FilmPlayer.clipLength(sh, p)))
                    .apply {
                        if (!sh.isTitle) put("trim_in", r3(sh.trimIn)).put("trim_out", r3(sh.trimOut))
                            .put("speed", r3(sh.speed))
                    }
            })
        },

        McpTool(
            "film_split", "Split at time",
            "Split at 'at' film seconds (like S at the playhead): the main-track shot under it, " +
                "or the overlay / text given by id (without id: the shot, else an overlay, else a " +
                "text there). The second part starts with a cut and continues where the first " +
                "stopped. Not within 0.1 s of an edge.",
            S.obj(
                "at" to S.num("film seconds"),
                "id" to S.str("shot, overlay or text id (optional)"),
                required = listOf("at"),
            ),
        ) { s, a ->
            val fid = McpTools.filmOf(s)
            // Projects are resolved before the macro, and splitAt lays out the film again inside
            // it.
            val projects = projectsFor(OpsHub.filmSnapshot(fid))
            val at = A.num(a, "at")!!
            // id is optional and picks the item to split. Without it, splitAt looks for a shot,
            // then an overlay, then a text at the given time.
            val id = A.str(a, "id")
            done(s, OpsHub.filmMacro(fid, tr("Böl")) { f -> splitAt(projects, id, at, f) })
        },

        McpTool(
            "film_duplicate", "Duplicate film item",
            "Duplicate a shot (inserted right after it), an overlay or a text (copy starts where " +
                "the original ends) or a sound (after it). Returns new_id.",
            S.obj("id" to S.str("shot, overlay, text or sound id"), required = listOf("id")),
        ) { s, a ->
            val id = A.str(a, "id")!!
            // Search order is shots, overlays, texts, sounds. The first kind that yields a copy
            // returns its id through return@filmMacro. A shot whose FilmPlayer.duplicate returns
            // null does not return, and the search goes on to the other kinds.
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Çoğalt")) { f ->
                f.shots.firstOrNull { it.id == id }?.let { src ->
                    FilmPlayer.duplicate(f, src)?.let { return@filmMacro JSONObject().put("new_id", it.id) }
                }
                f.overlays.firstOrNull { it.id == id }?.let { src ->
                    return@filmMacro JSONObject().put("new_id", FilmPlayer.duplicateOverlay(f, src).id)
                }
                f.texts.firstOrNull { it.id == id }?.let { src ->
                    return@filmMacro JSONObject().put("new_id", FilmPlayer.duplicateText(f, src).id)
                }
                f.voices.firstOrNull { it.id == id }?.let { src ->
                    return@filmMacro JSONObject().put("new_id", FilmPlayer.duplicateVoice(f, src).id)
                }
                // Reached only when no list produced a copy for the id.
                throw OpsError("'$id' is not a shot, overlay, text or sound id (film_get_state)")
            })
        },

        McpTool(
            "film_delete_items", "Delete film items",
            "Delete shots, overlays, texts and sounds by id in one undo step; \"music\" removes " +
                "the film music.",
            S.obj("ids" to S.ids("ids (and/or \"music\")"), required = listOf("ids")),
        ) { s, a ->
            val ids = A.ids(a, "ids").toSet()
            // ids become a set, so a repeated id counts once. An empty list is refused before the
            // macro.
            if (ids.isEmpty()) throw OpsError("'ids' is empty")
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Sil")) { f ->
                val known = (f.shots.map { it.id } + f.overlays.map { it.id } +
                        f.texts.map { it.id } + f.voices.map { it.id }).toSet() + "music"
                // Every id is checked before FilmPlayer.removeItems runs, so one unknown id aborts
                // the call with nothing removed. music is always accepted as an id but throws when
                // the film has no music.
                ids.firstOrNull { it !in known }?.let {
                    throw OpsError("'$it' not found (film_get_state lists ids)")
                }
                if ("music" in ids && f.music == null) throw OpsError("the film has no music")
                JSONObject().put("deleted",
                    FilmPlayer.removeItems(f, ids, music = "music" in ids))
            })
        },

        McpTool(
            "film_move_shot", "Reorder film shot",
            "Move a shot to position 'to' (0 = first) on the main track, like dragging it.",
            S.obj(
                "shot" to S.str("shot id"),
                "to" to S.int("new index", 0),
                required = listOf("shot", "to"),
            ),
        ) { s, a ->
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Taşı")) { f ->
                val shot = shotOf(f, A.str(a, "shot"))
                val to = A.int(a, "to")!!
                // to must be an existing index, 0 to size - 1. With 4 shots, to = 4 throws rather
                // than appending.
                if (to !in f.shots.indices) throw OpsError("to must be 0..${f.shots.size - 1}")
                // The shot moves from its current index, and the reply lists the full shot order
                // after the move.
                FilmPlayer.move(f, f.shots.indexOf(shot), to)
                JSONObject().put("order", JSONArray(f.shots.map { it.id }))
            })
        },
    )

    /** With an id, splits that item; without, the shot under [at], else an overlay, else a text. */
    private fun splitAt(
        projects: Map<String, Project>, id: String?, at: Float, f: Film,
    ): JSONObject {
        // Layout is computed on the film passed in by the macro, so splitShot sees segment times
        // for the film being edited.
        val segs = FilmPlayer.layout(f, projects)
        if (id != null) {
            // With an id, the kind is chosen by which list holds it, checked as shots, then
            // overlays, then texts. A failed split of that item throws instead of trying another
            // kind.
            if (f.shots.any { it.id == id }) return splitShot(id, f, segs, at)
                ?: throw OpsError("shot '$id' could not be split at ${r3(at)} s")
            if (f.overlays.any { it.id == id }) return splitOver(f, at, overlayOf(f, id))
                ?: throw OpsError("at must be inside overlay '$id' (not within 0.1 s of an edge)")
            if (f.texts.any { it.id == id }) return splitText(f, at, textOf(f, id))
                ?: throw OpsError("at must be inside text '$id' (not within 0.1 s of an edge)")
            throw OpsError("'$id' is not a shot, overlay or text id (film_get_state)")
        }
        // Without an id, the shot under at wins, then the first overlay whose interior holds at,
        // then the first such text. Interior means more than 0.1 s from both edges: an overlay
        // from 2 to 5 s matches at = 3 but not at = 2.05.
        return splitShot(null, f, segs, at)
            ?: splitOver(f, at, f.overlays.firstOrNull { at > it.start + 0.1f && at < it.end - 0.1f })
            ?: splitText(f, at, f.texts.firstOrNull { at > it.start + 0.1f && at < it.end - 0.1f })
            ?: throw OpsError("nothing to split at ${r3(at)} s (put 'at' inside a clip, not " +
                    "within 0.1 s of its edges)")
    }

    /**
     * With an id, the shot must be laid out and at must lie more than 0.1 s inside its segment, or
     * this throws. FilmPlayer.split then gets only segs and at, and a null result means nothing
     * was split.
     */
    private fun splitShot(id: String?, f: Film, segs: List<Seg>, at: Float): JSONObject? {
        if (id != null) {
            val s = shotOf(f, id)
            val sg = segs.firstOrNull { it.shot === s }
                ?: throw OpsError("shot '$id' is not on the timeline (its scene is missing)")
            if (at <= sg.start + 0.1f || at >= sg.end - 0.1f)
                throw OpsError("at must be inside shot '$id' (${r3(sg.start)}..${r3(sg.end)} s, " +
                        "not within 0.1 s of an edge)")
        }
        val second = FilmPlayer.split(f, segs, at) ?: return null
        return JSONObject().put("kind", "shot").put("new_id", second.id)
    }

    private fun splitOver(f: Film, at: Float, ov: Overlay?): JSONObject? {
        // A null item, as passed when no overlay matched, returns null so the elvis chain in
        // splitAt moves on.
        ov ?: return null
        val second = FilmPlayer.splitOverlay(f, ov, at) ?: return null
        return JSONObject().put("kind", "overlay").put("new_id", second.id)
    }

    private fun splitText(f: Film, at: Float, x: FilmText?): JSONObject? {
        x ?: return null
        // A null from FilmPlayer.splitText also comes back as null, and splitAt turns that into
        // its error.
        val second = FilmPlayer.splitText(f, x, at) ?: return null
        return JSONObject().put("kind", "text").put("new_id", second.id)
    }

    /**
     * Tools for the overlay track, film texts and sounds.
     */
    private fun layerTools(): List<McpTool> = listOf(
        McpTool(
            "film_add_overlay", "Add character overlay",
            "Put a Jointo scene (project id) on the overlay track over the film with a " +
                "transparent background, e.g. a narrator character in a corner. start s; length s " +
                "(default: its animation, 1..12 s, looping); place; scale 0.15..1 (not for full); " +
                "volume 0..2 / muted; say = narrator text kept for the character.",
            S.obj(
                "project" to S.str("project id"),
                "start" to S.num("film seconds"),
                "length" to S.num("seconds"),
                "place" to S.str("", OverlayPlace.entries.map { it.name.lowercase() }),
                "scale" to S.num("0.15..1"),
                "volume" to S.num("0..2"),
                "muted" to S.bool(""),
                "say" to S.str("narrator line"),
                required = listOf("project"),
            ),
        ) { s, a ->
            val pid = A.str(a, "project")!!
            // The project is loaded before the macro; a failing snapshot is reported as not found.
            val p = runCatching { OpsHub.snapshot(pid) }.getOrNull()
                ?: throw OpsError("project '$pid' not found (list_projects)")
            val start = A.num(a, "start") ?: 0f
            if (start < 0f) throw OpsError("start must be ≥ 0")
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Karakter ekle")) { ff ->
                val ov = FilmMedia.overlayFor(p, start)
                // overlayFor builds the overlay from the project and start. overlayIn then
                // overwrites whichever of length, place, scale, volume, muted and say were sent,
                // before the overlay joins the film.
                overlayIn(ov, a)
                ff.overlays.add(ov)
                // The reply reports the final length, which is overlayFor's default unless length
                // was sent.
                JSONObject().put("overlay_id", ov.id).put("length", r3(ov.length))
            })
        },

        McpTool(
            "film_update_overlay", "Update character overlay",
            "Edit a character overlay: start, length, trim_in (animation start s), place, scale " +
                "0.15..1, volume 0..2, muted, say.",
            S.obj(
                "id" to S.str("overlay id"),
                "start" to S.num("film seconds"),
                "length" to S.num("seconds"),
                "trim_in" to S.num("animation start s"),
                "place" to S.str("", OverlayPlace.entries.map { it.name.lowercase() }),
                "scale" to S.num("0.15..1"),
                "volume" to S.num("0..2"),
                "muted" to S.bool(""),
                "say" to S.str("narrator line"),
                required = listOf("id"),
            ),
        ) { s, a ->
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Karakteri düzenle")) { f ->
                val o = overlayOf(f, A.str(a, "id"))
                A.num(a, "start")?.let {
                    if (it < 0f) throw OpsError("start must be ≥ 0"); o.start = it
                }
                // trim_in is accepted only by this update tool, not when adding. Like start, it
                // must not be negative.
                A.num(a, "trim_in")?.let {
                    if (it < 0f) throw OpsError("trim_in must be ≥ 0"); o.trimIn = it
                }
                // The remaining fields share overlayIn with film_add_overlay, so both tools apply
                // the same ranges.
                overlayIn(o, a)
                JSONObject().put("overlay_id", o.id)
            })
        },

        McpTool(
            "film_update_text", "Update film text",
            "Edit a film text / caption: text, sub, start, length (0.2..600 s), style or " +
                "position (bottom_left | center | bottom), color (accent / band; pop: tint), " +
                "text_color (letters), font (list_fonts id or family; \"\" = default), weight " +
                "100..900, size px, align left|center|right, line_height 0.7..2.5, " +
                "reset_typography (font, weight, size, align, line height back to the style " +
                "default).",
            S.obj(
                "id" to S.str("text id"),
                "text" to S.str(""),
                "sub" to S.str("second line"),
                "start" to S.num("film seconds"),
                "length" to S.num("seconds"),
                "style" to S.str("", FilmTextStyle.entries.map { it.name.lowercase() }),
                "position" to S.str("sets the style", POSITIONS),
                "color" to S.color("accent / band colour"),
                "text_color" to S.color("letter colour"),
                "font" to S.str("font id or family"),
                "weight" to S.int("100..900", 100),
                "size" to S.num("px at film resolution"),
                "align" to S.str("", listOf("left", "center", "right")),
                "line_height" to S.num("0.7..2.5"),
                "reset_typography" to S.bool(""),
                required = listOf("id"),
            ),
        ) { s, a ->
            val font: String? = if (a.has("font")) a.optString("font", "").let { raw ->
                if (raw.isBlank()) "" else FilmTypo.resolve(raw)
                    ?: throw OpsError("unknown font '$raw' (list_fonts)")
            } else null
            // Font and align are resolved before the macro, so an unknown font or alignment fails
            // without editing the text. A blank font becomes "" and is later turned into null for
            // the default font. A missing font key leaves font null and the text's font untouched.
            val align = A.str(a, "align")?.let {
                FilmTypo.alignOf(it) ?: throw OpsError("align must be left, center or right")
            }
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Yazıyı düzenle")) { f ->
                val t = textOf(f, A.str(a, "id"))
                // reset_typography runs first, so any font, weight, size, align or line height in
                // the same call is applied on top of the reset.
                if (A.bool(a, "reset_typography") == true) FilmTypo.reset(t)
                // text and sub are assigned whenever their keys are present, so an empty string
                // clears them.
                if (a.has("text")) t.text = a.optString("text", "")
                if (a.has("sub")) t.sub = a.optString("sub", "")
                A.num(a, "start")?.let {
                    if (it < 0f) throw OpsError("start must be ≥ 0"); t.start = it
                }
                range(a, "length", 0.2f, 600f)?.let { t.length = it }
                // style is set before position, so when both are sent position wins. The new style
                // comes from FilmTypo.styleForPosition, given the text and the parsed style.
                A.enumOf(FilmTextStyle.entries.toTypedArray(), A.str(a, "style"),
                    "style") { listOf(it.name.lowercase()) }?.let { t.style = it }
                positionStyle(a)?.let { t.style = FilmTypo.styleForPosition(t, it) }
                A.color(a, "color")?.let { t.color = it }
                // Letter colour goes through FilmTypo.setTextColor, whereas the accent color above
                // is a plain assignment.
                A.color(a, "text_color")?.let { FilmTypo.setTextColor(t, it) }
                font?.let { FilmTypo.setFont(t, it.ifEmpty { null }) }
                // weight is checked against 100..900, size against 8..400 and line_height against
                // 0.7..2.5. A value out of range throws from inside the macro.
                A.int(a, "weight")?.let {
                    if (it !in 100..900) throw OpsError("weight must be 100..900"); t.weight = it
                }
                range(a, "size", 8f, 400f)?.let { t.size = it }
                align?.let { t.align = it }
                range(a, "line_height", 0.7f, 2.5f)?.let { t.lineH = it }
                JSONObject().put("text_id", t.id).put("style", t.style.name.lowercase())
            })
        },

        McpTool(
            "film_set_text_effects", "Set film text effects",
            "Effects of a film text (the Effects switch): shadow {color,blur,dx,dy}, outline " +
                "{color,width}, stitch {color,width}, band {color,pad}, neon {color,blur}, arc " +
                "(curve radius px, 0 = straight). true = default look, false/null = remove; clear " +
                "removes all.",
            S.obj(
                "id" to S.str("text id"),
                "shadow" to S.anyObj("true / false / {color, blur, dx, dy}"),
                "outline" to S.anyObj("true / false / {color, width}"),
                "stitch" to S.anyObj("true / false / {color, width}"),
                "band" to S.anyObj("true / false / {color, pad}"),
                "neon" to S.anyObj("true / false / {color, blur}"),
                "arc" to S.num("curve radius px (0 = straight); true = default"),
                "clear" to S.bool("remove every effect"),
                required = listOf("id"),
            ),
        ) { s, a ->
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Yazı efektleri")) { f ->
                val t = textOf(f, A.str(a, "id"))
                // With clear set, null is passed as the seed, so textFxIn works only from the keys
                // in this call. Otherwise the current effects are the seed.
                val seed = if (A.bool(a, "clear") == true) null else t.tfx
                t.tfx = McpStudio.textFxIn(a, seed, 50f, { 420f }, t.color)
                // Reports the effects as stored afterwards, or null when textFxIn returned none.
                JSONObject().put("effects", t.tfx?.toJson() ?: JSONObject.NULL)
            })
        },

        McpTool(
            "film_set_text_animation", "Set film text animation",
            "Entrance (in), emphasis (emph) and exit (out) animation of one film text (the " +
                "Animation tab). Slot: {\"preset\",\"duration\",\"delay\",\"direction\"}, a " +
                "preset name, or null to remove; omitted slots stay. Text presets include " +
                "typewriter; durations are capped at 45% of the text's length. Presets: " +
                "jointo://guide. Whole film at once: auto_animate target film.",
            S.obj(
                "id" to S.str("text id"),
                "in" to McpStudio.slotSchema, "emph" to McpStudio.slotSchema,
                "out" to McpStudio.slotSchema,
                required = listOf("id"),
            ),
        ) { s, a ->
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Yazı animasyonu")) { f ->
                val t = textOf(f, A.str(a, "id"))
                // Each of the three slots is read and applied on its own. One call can therefore
                // give in a preset, pass null to setFilmSlot for out, and leave emph as it was.
                listOf("in" to AnimSlot.IN, "emph" to AnimSlot.EMPH, "out" to AnimSlot.OUT)
                    .forEach { (k, sl) ->
                        val v = McpStudio.slot(a, k, sl, true)
                        // Unit means the slot was not given and stays as it is
                        if (v != Unit) setFilmSlot(t, sl, v as AnimSpec?)
                    }
                // An animation with no slots left is reported as null, the same as no animation.
                JSONObject().put("text_id", t.id)
                    .put("animation", t.anim?.takeIf { !it.isEmpty }?.summary()
                            ?: JSONObject.NULL)
            })
        },

        McpTool(
            "film_update_sound", "Update film sound",
            "Edit a sound / voice-over / sound effect on the film's sound track: start (film " +
                "seconds), volume 0..2, name. Music: film_add_music.",
            S.obj(
                "id" to S.str("sound id"),
                "start" to S.num("film seconds"),
                "volume" to S.num("0..2"),
                "name" to S.str(""),
                required = listOf("id"),
            ),
        ) { s, a ->
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Sesi düzenle")) { f ->
                val c = soundOf(f, A.str(a, "id"))
                // start must not be negative; volume is checked against 0..2.
                A.num(a, "start")?.let {
                    if (it < 0f) throw OpsError("start must be ≥ 0"); c.start = it
                }
                range(a, "volume", 0f, 2f)?.let { c.volume = it }
                // Names longer than 80 characters are cut to 80 rather than rejected, unlike
                // film_rename.
                A.str(a, "name")?.let { c.name = it.take(80) }
                JSONObject().put("sound_id", c.id)
            })
        },
    )

    /** Applies the overlay fields shared by film_add_overlay and film_update_overlay. */
    private fun overlayIn(o: Overlay, a: JSONObject) {
        // Fields shared by the add and update overlay tools. length must be within 0.2..600 s,
        // scale within 0.15..1 and volume within 0..2.
        range(a, "length", 0.2f, 600f)?.let { o.length = it }
        place(A.str(a, "place"))?.let { o.place = it }
        range(a, "scale", 0.15f, 1f)?.let { o.scale = it }
        range(a, "volume", 0f, 2f)?.let { o.volume = it }
        A.bool(a, "muted")?.let { o.muted = it }
        // say is assigned whenever the key is present, so an empty string removes the narrator
        // text.
        if (a.has("say")) o.speech = a.optString("say", "")
    }

    /**
     * Film-level tools: rename, aspect change and trash.
     */
    private fun filmTools(): List<McpTool> = listOf(
        McpTool(
            "film_rename", "Rename film",
            "Rename the selected film (1..80 characters).",
            S.obj("name" to S.str(""), required = listOf("name")),
        ) { s, a ->
            val name = A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw OpsError("'name' is empty")
            // The name is trimmed first, so a name of only spaces counts as empty and the
            // 80-character limit applies to the trimmed text.
            if (name.length > 80) throw OpsError("name is longer than 80 characters")
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Yeniden adlandır")) { f ->
                f.name = name
                JSONObject().put("name", name)
            })
        },

        McpTool(
            "film_set_aspect", "Change film aspect",
            "Film aspect: mode resize changes the selected film in place (scene shots are " +
                "re-linked to copies laid out for the new ratio; characters keep their size); " +
                "mode copy makes a new film in another ratio (portrait, square or landscape) " +
                "and leaves this one selected.",
            S.obj(
                "aspect" to S.str("", Reframe.TARGETS.map { it.mcpName }),
                "mode" to S.str("resize (default) or copy", listOf("resize", "copy")),
                required = listOf("aspect"),
            ),
        ) { s, a ->
            val asp = A.enumOf(Aspect.entries.toTypedArray(), A.str(a, "aspect"),
                "aspect") { listOf(it.mcpName, it.name) }!!
            // The aspect matches either its mcpName or its enum name.
            val fid = McpTools.filmOf(s)
            // resize reframes the selected film inside a macro. copy creates a separate film
            // inside OpsHub.onUi without a macro and returns its details directly, leaving
            // s.filmId as it was. The two modes accept different aspect sets, Reframe.TARGETS and
            // Reframe.TRIPLE.
            when (A.str(a, "mode") ?: "resize") {
                "resize" -> {
                    if (asp !in Reframe.TARGETS)
                        throw OpsError("aspect must be ${Reframe.TARGETS.joinToString { it.mcpName }}")
                    done(s, OpsHub.filmMacro(fid, tr("Film oranı")) { f ->
                        Reframe.reframeFilm(OpsHub.store, f, asp, true)
                        JSONObject().put("width", f.width).put("height", f.height)
                    })
                }
                "copy" -> {
                    if (asp !in Reframe.TRIPLE)
                        throw OpsError("copy aspect must be " +
                                Reframe.TRIPLE.joinToString { it.mcpName })
                    // The film is loaded by id inside onUi, and a missing film throws before
                    // Reframe.copyFilm runs.
                    val copy = OpsHub.onUi {
                        val f = OpsHub.films.load(fid) ?: throw OpsError("film '$fid' not found")
                        Reframe.copyFilm(OpsHub.store, OpsHub.films, f, asp)
                    }
                    // The copy is not selected; the note tells the caller to switch with
                    // film_open.
                    McpResult.json(JSONObject().put("ok", true).put("film_id", copy.id)
                        .put("name", copy.name).put("width", copy.width)
                        .put("height", copy.height)
                        .put("note", "the original stays selected; film_open to work on the copy"))
                }
                else -> throw OpsError("mode must be resize or copy")
            }
        },

        McpTool(
            "film_trash", "Delete film",
            "Move a film (default: the selected one) to the trash, like Delete film on the " +
                "home screen (restorable from the trash in Jointo for 30 days; its scene " +
                "projects stay).",
            S.obj("film" to S.str("film id or name (default: selected)")),
        ) { s, a ->
            val ref = A.str(a, "film") ?: McpTools.filmOf(s)
            // ref is tried first as a film id. Failing that, it is compared case-insensitively
            // with names from films.list(), and the first match is used.
            val f = OpsHub.onUi { OpsHub.films.load(ref)
                ?: OpsHub.films.list().firstOrNull { it.name.equals(ref, ignoreCase = true) } }
                ?: throw OpsError("film '$ref' not found (list_films)")
            // A false result from films.trash throws, and the session selection is touched only
            // after a successful move.
            if (!OpsHub.onUi { OpsHub.films.trash(f) })
                throw OpsError("the film could not be moved to the trash")
            // When the trashed film was the session's selection, the selection is cleared rather
            // than left pointing at a film in the trash.
            if (s.filmId == f.id) s.filmId = null
            McpResult.json(JSONObject().put("ok", true).put("trashed", f.id)
                .put("name", f.name))
        },
    )
}
