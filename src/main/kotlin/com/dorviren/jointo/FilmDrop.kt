package com.dorviren.jointo

import java.io.File

/**
 * Kütüphane kartlarının film düzenleyicisine bırakılması: çekimler ana
 * çubuğa, sahneler karakter izine, metin ve sesler kendi izlerine eklenir.
 */
object FilmDrop {
    /**
     * Ana çubuğa bırakma. Payload'dan çekim üretilir ve [time] saniyesine göre
     * sıraya eklenir; metin payload'u [text]'e gider.
     */
    fun main(ed: FilmEditor, payload: String, time: Float): Boolean {
        // Only a text payload gets a second chance here; anything else that is not a shot is
        // rejected.
        val shot = shotFor(ed, payload) ?: return when {
            payload.startsWith("film:t:") -> text(ed, payload, time)
            else -> false
        }
        // The index comes from the segments, so it is clamped to the shot list, because add()
        // throws outside 0..size.
        val idx = insertIndex(ed.segs, time)
        ed.edit {
            ed.film.shots.add(idx.coerceIn(0, ed.film.shots.size), shot)
        }
        ed.sel = FilmSel.Clip(shot.id)
        ed.message = tr("Eklendi")
        return true
    }

    /**
     * Sahne, video ya da başlık payload'unu çekime çevirir (önizleme ve çubuk
     * aynı mantığı paylaşsın diye). Tanınmayan payload için null döner.
     */
    fun shotFor(ed: FilmEditor, payload: String): Shot? = when {
        payload.startsWith("film:p:") -> {
            val id = payload.removePrefix("film:p:")
            // An id with no matching project yields null, so the drop is refused.
            if (ed.projects[id] != null) Shot("scene", id) else null
        }
        payload.startsWith("film:v:") -> {
            val path = payload.removePrefix("film:v:")
            val info = VideoFiles.probe(path)
            if (info != null) {
                // A proxy is requested only for files that probe successfully.
                VideoProxy.ensure(path)
                Shot("video", seconds = info.duration, transition = Transition.CUT, video = path)
            } else null
        }
        // The first title of an empty film shows the film name with no subtitle; later titles
        // become a closing card.
        payload == "film:title" -> Shot(
            "title",
            title = if (ed.film.shots.isEmpty()) ed.film.name else tr("Son"),
            subtitle = if (ed.film.shots.isEmpty()) ""
            else tr("Jointo ile yapıldı"),
        )
        else -> null
    }

    /**
     * Karakter izine bırakma. Yalnızca Jointo sahneleri kabul edilir; eklenen
     * karakter seçilir, konumu sağdaki panelden ayarlanır.
     */
    fun overlay(ed: FilmEditor, payload: String, time: Float): Boolean {
        if (!payload.startsWith("film:p:")) {
            // Yalnız sahne karakter olabilir.
            ed.message = tr("Karakter izine yalnızca Jointo sahneleri bırakılabilir")
            return false
        }
        val id = payload.removePrefix("film:p:")
        val project = ed.projects[id] ?: return false
        val o = FilmMedia.overlayFor(project, time)
        ed.edit { ed.film.overlays.add(o) }
        ed.sel = FilmSel.Over(o.id)
        ed.message = tr("Karakter eklendi: konumunu sağdaki panelden seç")
        return true
    }

    /** Metni (başlık, alt yazı, kabarcık) çubuğa ya da önizlemeye düşürür. */
    fun text(ed: FilmEditor, payload: String, time: Float): Boolean {
        // valueOf throws on an unknown style name; runCatching turns that into a refused drop.
        val style = runCatching { FilmTextStyle.valueOf(payload.removePrefix("film:t:")) }.getOrNull() ?: return false
        val s = when (style) {
            FilmTextStyle.CAPTION -> tr("Altyazı buraya")
            FilmTextStyle.LOWER -> tr("Adın Soyadın")
            FilmTextStyle.POP -> tr("Vay canına!")
            else -> tr("Başlığın")
        }
        // Text starts no earlier than 0 and lasts 3 seconds by default.
        val x = FilmText(s, time.coerceAtLeast(0f), 3f, style,
            sub = if (style == FilmTextStyle.LOWER) tr("Unvan ya da açıklama") else "")
        FilmTypo.applyBrandDefault(x)
        ed.edit { ed.film.texts.add(x) }
        ed.sel = FilmSel.Text(x.id)
        return true
    }

    /** Ses payload'unu müziğe, ses efektine ya da ses izine düşürür. */
    fun audio(ed: FilmEditor, payload: String, time: Float): Boolean = when {
        payload.startsWith("film:m:") -> {
            val src = payload.removePrefix("film:m:")
            ed.edit {
                ed.film.music = src
                ed.film.musicName = MusicTrack.of(src)?.label
                ed.film.musicStart = time.coerceAtLeast(0f)
            }
            ed.sel = FilmSel.Music
            true
        }
        payload.startsWith("film:s:") -> {
            // An unknown effect id makes the drop return false.
            val track = SfxTrack.entries.firstOrNull { it.id == payload.removePrefix("film:s:") }
            track?.let { sfx(ed, it, time) } ?: false
        }
        payload.startsWith("film:a:") -> {
            // Seslendirme klibi: zaten düzende varsa kendi sesiyle ve süresiyle
            // çoğalt, değilse adını dosyadan türet.
            val src = payload.removePrefix("film:a:")
            val proto = ed.film.voices.firstOrNull { it.src == src }
            // An existing clip's duration is reused only if it is positive; otherwise it is read
            // from the file.
            val dur = proto?.duration?.takeIf { it > 0f } ?: FilmAudio.duration(src)
            val c = AudioClip(
                src, proto?.name ?: File(src).nameWithoutExtension,
                time.coerceAtLeast(0f), proto?.volume ?: 1f, -1, dur,
            )
            ed.edit { ed.film.voices.add(c) }
            // The new clip was appended, so its index is lastIndex.
            ed.sel = FilmSel.Voice(ed.film.voices.lastIndex)
            ed.message = tr("Eklendi")
            true
        }
        else -> false
    }

    /**
     * Sürüklemeden bırakma: çekimler sona, metin ve sesler imlece, müzik başa
     * eklenir. `true` = eklendi.
     */
    fun preview(ed: FilmEditor, payload: String): Boolean = when {
        payload.startsWith("film:p:") || payload.startsWith("film:v:") || payload == "film:title" ->
            main(ed, payload, ed.total + 1f)
        payload.startsWith("film:t:") -> text(ed, payload, ed.t)
        payload.startsWith("film:m:") -> audio(ed, payload, 0f) // müzik başa döner
        payload.startsWith("film:s:") || payload.startsWith("film:a:") -> audio(ed, payload, ed.t)
        else -> false
    }

    /** Ses efektini ses izine ekler; bırakma konumu 10 piksellik eşikle yakalanır. */
    fun sfx(ed: FilmEditor, t: SfxTrack, time: Float): Boolean {
        // The 10-pixel threshold is converted to seconds, e.g. at 50 pps it is 0.2 s. The time is
        // clamped before and after snapping, so the clip never starts below 0.
        val at = ed.snap(time.coerceAtLeast(0f), 10f / ed.pps).coerceAtLeast(0f)
        ed.snapAt = Float.NaN
        val c = Sfx.clip(t, at)
        ed.edit { ed.film.voices.add(c) }
        ed.sel = FilmSel.Voice(ed.film.voices.lastIndex)
        ed.message = trf("%s eklendi", t.label)
        return true
    }
}
