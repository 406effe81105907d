/*
 * Provides the MCP tools that list, create and select films, and that add shots, captions, music,
 * sound clips and transitions to the selected film. Film selection is session state: film_create
 * and film_open write `s.filmId`, and the adding tools read it back through `McpTools.filmOf`.
 * Most tools parse and check their arguments first, then change the film inside an
 * `OpsHub.filmMacro` lambda. That lambda returns the reply JSON, and `done` pairs it with the
 * recorded change.
 */
package com.dorviren.jointo

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The film core tools: listing, creating and selecting films, and adding shots (scenes and
 * title cards), texts, music and sound effects, and the transition into a shot. Each change is
 * one undo step of the session through [OpsHub.filmMacro]. Editing and output tools are in
 * [McpFilmMore].
 */
object McpFilm {

    /**
     * Unpacks the change and reply pair that `filmMacro` returns and hands both to
     * `McpTools.done`, with its flag set to true.
     */
    private fun done(s: McpSession, r: Pair<OpsHub.Change, JSONObject>): McpResult =
        McpTools.done(s, r.first, r.second, true)

    /** Rounds half-up to three decimals for replies, as the film state does. */
    private fun r3(v: Float): Double = Math.round(v * 1000.0) / 1000.0

    /** A film by id, or by name (any case; the newest wins when names repeat). */
    private fun filmRef(ref: String): Film {
        // Trimmed first, so stray spaces around a pasted id or name still match.
        val r = ref.trim()
        return OpsHub.onUi {
            // An exact id match wins over any name match; names are compared only when no film has
            // that id.
            OpsHub.films.load(r)
                ?: OpsHub.films.list().filter { it.name.equals(r, true) }.maxByOrNull { it.updatedAt }
        } ?: throw OpsError("film '$ref' not found (list_films shows ids and names)")
    }

    /**
     * Each transition is accepted by its lowercase enum name, the same strings the tool schemas
     * offer.
     */
    private fun transitionOf(v: String?): Transition? =
        A.enumOf(Transition.entries.toTypedArray(), v, "transition") { listOf(it.name.lowercase(Locale.ROOT)) }

    fun tools(): List<McpTool> = listOf(
        McpTool("list_films", "List films",
            "Saved films, newest first: film_id, name, size, shot count, seconds of titles and " +
                "last change. The session's selected film is marked selected.",
            S.obj("limit" to S.int("most films to list (default 50)", 1)), readOnly = true) { s, a ->
            val fs = OpsHub.onUi { OpsHub.films.list() }.sortedByDescending { it.updatedAt }
                .take(A.int(a, "limit") ?: 50)
            // The list is sorted before `limit` is applied, so a limit of 5 returns the five most
            // recently changed films.
            McpResult.json(JSONObject().put("films", JSONArray().apply {
                // `aspect` is JSON null when the film's size matches none of the named aspects.
                fs.forEach { f ->
                    put(JSONObject().put("film_id", f.id).put("name", f.name)
                        .put("width", f.width).put("height", f.height)
                        .put("aspect", Reframe.aspectOf(f.width, f.height)?.mcpName ?: JSONObject.NULL)
                        .put("shots", f.shots.size).put("updated", f.updatedAt)
                        .put("selected", f.id == s.filmId))
                }
            }))
        },

        McpTool("film_create", "Create film",
            "New empty film (like New film on the home screen), saved and selected for this " +
                "session's film tools. aspect landscape 1280×720 (default), portrait, square, " +
                "classic, cinema or feed. Then film_add_shot, film_add_text, film_add_music.",
            S.obj("name" to S.str("film name"),
                "aspect" to S.str("", Aspect.entries.map { it.mcpName }))) { s, a ->
            val asp = McpCore.aspectOf(A.str(a, "aspect")) ?: Aspect.LANDSCAPE
            // A missing or blank name falls back to the translated default, and any name is cut to
            // 80 characters.
            val name = (A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() } ?: tr("Yeni film")).take(80)
            // The width and height come from the chosen aspect, and the id is a fresh random UUID.
            val f = Film(UUID.randomUUID().toString(), name, asp.w, asp.h)
            // The film is saved before the session selects it, so `s.filmId` never names an
            // unsaved film.
            OpsHub.onUi { OpsHub.films.save(f) }
            s.filmId = f.id
            McpResult.json(JSONObject().put("ok", true).put("film_id", f.id).put("name", f.name)
                .put("width", f.width).put("height", f.height).put("aspect", asp.mcpName))
        },

        McpTool("film_open", "Open film",
            "Select a film (id or name) for this session's film tools; replies with its state " +
                "(film_get_state).",
            S.obj("film" to S.str("film id or name"), required = listOf("film"))) { s, a ->
            val f = filmRef(A.str(a, "film")!!)
            // Opening replaces any earlier selection; later add tools in this session act on this
            // film.
            s.filmId = f.id
            McpResult.json(McpFilmMore.state(f, McpFilmMore.projectsFor(f)).put("ok", true))
        },

        McpTool("film_add_shot", "Add film shot",
            "Add a shot to the selected film's main track: project (id or name) → scene shot " +
                "playing that Jointo project; otherwise a title card with title, subtitle, color " +
                "and seconds (0.2..600, default 3). at = insert position (default end); " +
                "transition into the shot (default dissolve).",
            S.obj("project" to S.str("project id or name (scene shot)"),
                "title" to S.str("title card text"), "subtitle" to S.str(""),
                "color" to S.color("title card colour"),
                "seconds" to S.num("title card length s"),
                "at" to S.int("insert position (default end)", 0),
                "transition" to S.str("transition into the shot", Transition.entries.map { it.name.lowercase(Locale.ROOT) }))) { s, a ->
            val fid = McpTools.filmOf(s)
            // A project reference makes a scene shot; without one the shot is a title card.
            val pref = A.str(a, "project")
            val shot = if (pref != null) {
                // Only the first title-card field found is named in the error, for example 'title'
                // when both title and seconds are given.
                listOf("title", "subtitle", "color", "seconds").firstOrNull { a.has(it) }?.let {
                    throw OpsError("'$it' is only for title cards (leave out 'project')")
                }
                // The project is looked up before the macro, so an unknown one changes nothing.
                Shot(Shot.SCENE, McpProject.project(s, pref).id)
            } else {
                // Defaults to 3 s when absent; the accepted range is 0.2 to 600 s.
                val sec = McpFilmMore.range(a, "seconds", 0.2f, 600f) ?: 3f
                Shot(Shot.TITLE, title = A.str(a, "title") ?: tr("Başlık"), subtitle = A.str(a, "subtitle") ?: "",
                    seconds = sec).also { sh -> A.color(a, "color")?.let { sh.color = it } }
            }
            // When no transition is given, the shot keeps whatever transition it was built with.
            transitionOf(A.str(a, "transition"))?.let { shot.transition = it }
            done(s, OpsHub.filmMacro(fid, tr("Çekim ekle")) { f ->
                val at = (A.int(a, "at") ?: f.shots.size).coerceIn(0, f.shots.size)
                // `add(at, …)` shifts the later shots one place right.
                f.shots.add(at, shot)
                JSONObject().put("shot_id", shot.id).put("index", at).put("kind", shot.kind)
                    .apply { shot.projectId?.let { put("project_id", it) } }
            })
        },

        McpTool("film_add_text", "Add film text",
            "Add a text / caption over the film: text, sub (second line), start and length " +
                "(film seconds, default 0 and 3), style or position (bottom_left | center | " +
                "bottom), color (accent / band), text_color (letters), font (list_fonts id or " +
                "family), weight 100..900, size px, align left|center|right, line_height 0.7..2.5.",
            S.obj("text" to S.str("the text"), "sub" to S.str("second line"),
                "start" to S.num("film seconds"), "length" to S.num("seconds"),
                "style" to S.str("", FilmTextStyle.entries.map { it.name.lowercase(Locale.ROOT) }),
                "position" to S.str("sets the style", McpFilmMore.POSITIONS),
                "color" to S.color("accent / band colour"),
                "text_color" to S.color("letter colour"),
                "font" to S.str("font id or family"),
                "weight" to S.int("100..900", 100),
                "size" to S.num("px at film resolution"),
                "align" to S.str("", listOf("left", "center", "right")),
                "line_height" to S.num("0.7..2.5"),
                required = listOf("text"))) { s, a ->
            val font = A.str(a, "font")?.takeIf { it.isNotBlank() }?.let { raw ->
                FilmTypo.resolve(raw) ?: throw OpsError("unknown font '$raw' (list_fonts)")
            }
            // Font and alignment are resolved before the macro, so an unknown value fails without
            // opening an undo step.
            val align = A.str(a, "align")?.let {
                FilmTypo.alignOf(it) ?: throw OpsError("align must be left, center or right")
            }
            val start = A.num(a, "start") ?: 0f
            // Only negative starts are refused here; a start past the film's end is not checked.
            if (start < 0f) throw OpsError("start must be ≥ 0")
            // A `position` argument takes priority over `style`; with neither given, the style is
            // TITLE.
            val style = McpFilmMore.positionStyle(a)
                ?: A.enumOf(FilmTextStyle.entries.toTypedArray(), A.str(a, "style"), "style") { listOf(it.name.lowercase(Locale.ROOT)) }
                ?: FilmTextStyle.TITLE
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Yazı ekle")) { f ->
                val t = FilmText(A.str(a, "text")!!, start, McpFilmMore.range(a, "length", 0.2f, 600f) ?: 3f,
                    style, sub = A.str(a, "sub") ?: "")
                // As a text dropped from the library: the brand look first, then the given fields.
                FilmTypo.applyBrandDefault(t)
                // These overrides come after `applyBrandDefault`, so explicit arguments replace
                // the brand look and omitted ones keep it.
                A.color(a, "color")?.let { t.color = it }
                // The letter colour is set through `FilmTypo.setTextColor`, not by writing a field
                // directly.
                A.color(a, "text_color")?.let { FilmTypo.setTextColor(t, it) }
                font?.let { FilmTypo.setFont(t, it) }
                A.int(a, "weight")?.let {
                    // The weight is checked inside the macro, unlike font and align.
                    if (it !in 100..900) throw OpsError("weight must be 100..900"); t.weight = it
                }
                // The size is limited to 8..400 px at film resolution.
                McpFilmMore.range(a, "size", 8f, 400f)?.let { t.size = it }
                align?.let { t.align = it }
                McpFilmMore.range(a, "line_height", 0.7f, 2.5f)?.let { t.lineH = it }
                f.texts.add(t)
                // Times are rounded by `r3`, for example 3.14159 becomes 3.142.
                JSONObject().put("text_id", t.id).put("style", t.style.name.lowercase(Locale.ROOT))
                    .put("start", r3(t.start)).put("end", r3(t.end))
            })
        },

        McpTool("film_add_music", "Add film music",
            "Set the selected film's music: track (built-in, list_elements → music; Pro tracks " +
                "need Jointo Pro) or path (audio file or asset:<id>). start (film seconds), " +
                "volume 0..2, fade_in / fade_out s. Lowered to 40% automatically while clips, " +
                "characters or sounds play audio. Replaces the previous music.",
            S.obj("track" to S.str("built-in music id", MusicTrack.entries.map { it.name.lowercase(Locale.ROOT) }),
                "path" to S.str("audio file or asset:<id>"),
                "start" to S.num("film seconds"), "volume" to S.num("0..2"),
                "fade_in" to S.num("seconds"), "fade_out" to S.num("seconds"))) { s, a ->
            val file = A.str(a, "path")?.let { McpPaths.check(it, false) }
            // Gives both the stored source and the display name, from the built-in track or from
            // the checked path.
            val (src, name) = McpContent.musicSource(a, file)
            val start = A.num(a, "start") ?: 0f
            // The start is checked before the macro, so a negative value changes nothing.
            if (start < 0f) throw OpsError("start must be ≥ 0")
            // A film holds one music entry, so source, name and start overwrite the previous
            // music.
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Müzik")) { f ->
                f.music = src; f.musicName = name; f.musicStart = start
                // Volume and fades change only when given; otherwise the old values carry over to
                // the new music.
                McpFilmMore.range(a, "volume", 0f, 2f)?.let { f.musicVolume = it }
                McpFilmMore.range(a, "fade_in", 0f, 30f)?.let { f.musicFadeIn = it }
                McpFilmMore.range(a, "fade_out", 0f, 30f)?.let { f.musicFadeOut = it }
                // The reply reports the volume now stored, whether it was just set or carried
                // over.
                JSONObject().put("music", name).put("volume", r3(f.musicVolume))
                    .put("ducking", "automatic: lowered to 40% while clips, characters or sounds play audio")
            })
        },

        McpTool("film_add_sfx", "Add film sound",
            "Add a sound to the selected film's sound track: sfx (built-in id, list_elements → " +
                "sfx) or path (audio file or asset:<id>, copied into Jointo's storage; e.g. a " +
                "voice-over) at start (film seconds). volume 0..2, name.",
            S.obj("sfx" to S.str("built-in sound effect id"),
                "path" to S.str("audio file or asset:<id>"),
                "start" to S.num("film seconds"), "volume" to S.num("0..2"),
                "name" to S.str(""))) { s, a ->
            val fid = McpTools.filmOf(s)
            val start = A.num(a, "start") ?: 0f
            if (start < 0f) throw OpsError("start must be ≥ 0")
            // `sfxSource` yields either a built-in track or a file; the next step builds the clip
            // from whichever is present.
            val src = McpStudio.sfxSource(a)
            // A file is copied in before the macro, so a file that cannot be read changes nothing.
            val clip = src.track?.let { Sfx.clip(it, start) } ?: src.file!!.let { file ->
                FilmMedia.audioClip(file, OpsHub.filmSnapshot(fid), start)
                    ?: throw OpsError("cannot read the audio file: ${file.name}")
            }
            // Volume and name are set on the new clip before the macro, so the undo step adds a
            // finished clip.
            McpFilmMore.range(a, "volume", 0f, 2f)?.let { clip.volume = it }
            // Names are cut to 80 characters, as film names are.
            A.str(a, "name")?.let { clip.name = it.take(80) }
            // Sounds are appended to `voices`; earlier sounds are kept.
            done(s, OpsHub.filmMacro(fid, tr("Ses ekle")) { f ->
                f.voices.add(clip)
                JSONObject().put("sound_id", clip.id).put("start", r3(clip.start))
                    .put("seconds", r3(clip.duration))
            })
        },

        McpTool("film_set_transition", "Set film transition",
            "The transition into a shot: cut, fade, dissolve, slide or wipe, and its seconds " +
                "(0.1..3). The film keeps its length; the shots overlap during the transition.",
            S.obj("shot" to S.str("shot id"),
                "transition" to S.str("", Transition.entries.map { it.name.lowercase(Locale.ROOT) }),
                "seconds" to S.num("0.1..3"),
                required = listOf("shot"))) { s, a ->
            val trn = transitionOf(A.str(a, "transition"))
            // The shot is looked up inside the macro, against the film as it is at that moment.
            done(s, OpsHub.filmMacro(McpTools.filmOf(s), tr("Geçiş")) { f ->
                val id = A.str(a, "shot")
                // The error lists every shot id in the film so the caller can choose a valid one.
                val sh = f.shots.firstOrNull { it.id == id }
                    ?: throw OpsError("shot '${id ?: ""}' not found (film_get_state lists shot ids: " +
                        f.shots.joinToString { it.id } + ")")
                // An omitted or null transition keeps the shot's current one; the seconds go
                // through the same 0.1..3 range.
                trn?.let { sh.transition = it }
                McpFilmMore.range(a, "seconds", 0.1f, 3f)?.let { sh.trSec = it }
                JSONObject().put("shot_id", sh.id).put("transition", sh.transition.name.lowercase(Locale.ROOT))
                    .put("seconds", r3(sh.trSec))
            })
        },
    )
}
