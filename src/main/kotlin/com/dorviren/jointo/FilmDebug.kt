/*
 * Builds and saves a sample film, and applies editor state from environment variables for
 * debugging. demo first makes sure a sample video file exists, then saves two template projects
 * whose ids the film's shots and optional overlay refer to. It then saves the film with its title,
 * video and scene shots, music, text layers and a sound clip, and prepares the video's proxy.
 * applyEnv changes an already open editor only when JOINTO_START is set.
 */
package com.dorviren.jointo

import java.io.File

/** Debug-only film seeds and editor state, driven by env flags. */
internal object FilmDebug {
    fun demo(store: ProjectStore, films: FilmStore): Film {
        val real = File(AppDirs.files, "video").apply { mkdirs() }
        val vid = File(real, "demo-urun-tanitimi.mp4")
        // The clip is generated only when it is missing, so later runs reuse the same file.
        if (!vid.isFile) VideoBench.make(vid, w = 640, h = 360, secs = 6.0f, fps = 24)

        val pitir = Templates.create(TemplateKind.PITIR, tr("Pıtır anlatıyor"), Aspect.PORTRAIT, fps = 8, bg = -1,
            bgImage = null)
        val mirmir = Templates.create(TemplateKind.CAT, tr("Mırmır yürüyor"), Aspect.PORTRAIT, fps = 8, bg = -1,
            bgImage = Scene.MEADOW.res)
        // Both projects are saved before the film stores their ids in its shots and overlay.
        store.save(pitir)
        store.save(mirmir)

        val film = Film(
            id = java.util.UUID.randomUUID().toString(),
            name = tr("Benim filmim"), width = 720, height = 1280,
            shots = mutableListOf(
                Shot(kind = "title", title = tr("Benim filmim"), subtitle = "", seconds = 6.8f),
                Shot(kind = "video", seconds = 6.0f, transition = Transition.DISSOLVE,
                    video = vid.absolutePath),
                Shot(kind = "scene", projectId = mirmir.id, repeat = 2, transition = Transition.SLIDE,
                    trSec = 1.0f),
            ),
            music = MusicTrack.HAPPY.res,
        ).apply {
            musicFadeIn = 1.0f; musicFadeOut = 2.0f
            musicName = MusicTrack.HAPPY.label

            if (System.getenv("JOINTO_FILM_DEMO_OVER") == "1")
                // The overlay runs from 3.0 s to 8.0 s, so it starts during the title shot's 6.8 s
                // and carries on past its end.
                overlays += Overlay(projectId = pitir.id, start = 3.0f, length = 5.0f,
                    place = OverlayPlace.BOTTOM_RIGHT, scale = 0.5f,
                    speech = tr("Merhaba! Bu videoda yeni özelliği anlatıyorum."))
            // Typography fixture: the title moves from the title shot to a styled text layer.
            if (System.getenv("JOINTO_FILM_DEMO_TYPO") == "1") {
                // The title is cleared so it is not drawn twice, and the text layer below covers
                // the same 0 to 6.8 s as the title shot.
                shots[0].title = ""
                texts += FilmText(tr("Benim filmim"), start = 0.0f, length = 6.8f,
                    style = FilmTextStyle.TITLE, color = -1).apply {
                    FilmTypo.setFont(this, "lib:poppins")
                    weight = 700; size = 72f; align = 1
                    tfx = TextFx(shadow = TextFx.defShadow(50f))
                }
            }
            // The positional arguments are start and length, so this pop text shows from 2.1 s to
            // 6.5 s.
            texts += FilmText(tr("Vay canına!"), 2.1f, 4.4f, FilmTextStyle.POP)
            texts += FilmText(tr("Altyazı buraya"), 7.1f, 3.9f, FilmTextStyle.CAPTION)
            voices += Sfx.clip(SfxTrack.CROWD_APPLAUSE, 9.0f)
        }
        films.save(film)

        // Prepare the video proxy ahead of time.
        VideoProxy.ensure(vid.absolutePath)
        return film
    }

    fun applyEnv(ed: FilmEditor) {
        // Without JOINTO_START, none of the other variables are read.
        if (System.getenv("JOINTO_START") == null) return
        // Values that are not numbers are dropped by toFloatOrNull, which leaves the editor's
        // current value in place.
        System.getenv("JOINTO_FILM_T")?.toFloatOrNull()?.let { ed.t = it }
        System.getenv("JOINTO_FILM_PPS")?.toFloatOrNull()?.let { ed.pps = it }
        // Both "clip:2" and "2" select the shot at index 2 by its id. An index out of range or an
        // unknown word leaves the selection unchanged, and "voice" falls through here and is
        // handled at the end.
        when (val s = System.getenv("JOINTO_FILM_SEL")) {
            "music" -> if (ed.film.music != null) ed.sel = FilmSel.Music
            "text" -> ed.film.texts.firstOrNull()?.let { c -> ed.sel = FilmSel.Text(c.id) }
            "over" -> ed.film.overlays.firstOrNull()?.let { o -> ed.sel = FilmSel.Over(o.id) }
            null -> {}
            else -> s.removePrefix("clip:").toIntOrNull()
                ?.let { ed.film.shots.getOrNull(it)?.let { sh -> ed.sel = FilmSel.Clip(sh.id) } }
        }
        // Each entry has the form id@seconds, with entries separated by ";". A missing or
        // unreadable time becomes 0, and a sound whose source is already among the voices is not
        // added again.
        System.getenv("JOINTO_FILM_SFX")?.split(";")?.forEach { spec ->
            val (id, at) = spec.split("@").let { it[0] to (it.getOrNull(1)?.toFloatOrNull() ?: 0f) }
            SfxTrack.entries.firstOrNull { it.id == id }?.let { s ->
                if (ed.film.voices.none { it.src == s.res }) ed.film.voices += Sfx.clip(s, at)
            }
        }
        System.getenv("JOINTO_FILM_FIT")?.let { fit ->
            if (fit == "1") { BeatSync.gridNow(ed.film.music ?: ""); ed.fitToBeats() }
        }
        // This runs after the sound clips are added, so the last voice, including one just added,
        // can be selected.
        if (System.getenv("JOINTO_FILM_SEL") == "voice") {
            val last = ed.film.voices.lastIndex
            if (last >= 0) ed.sel = FilmSel.Voice(last)
        }
    }
}
