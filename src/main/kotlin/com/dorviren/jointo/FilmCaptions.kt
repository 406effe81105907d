package com.dorviren.jointo

// ── Ses kayıtlarının altyazıları filme FilmText olarak eklenir ───────
object FilmCaptions {

    /** Bir altyazı setini filme ekle → eklenen sayı. Eski el yapımı
     *  altyazılar korunur; sadece bu kaynağın satırları (kimlik
     *  eşleme) temizlenir. */
    fun apply(film: Film, clip: AudioClip, caps: List<Stt.Caption>): Int {
        // Only this clip's earlier captions are dropped, so applying again replaces them instead
        // of duplicating them.
        film.texts.removeAll { it.source == clip.id }
        for (c in caps) film.texts += FilmText(
            text = c.text,
            start = clip.start + c.start,
            length = (c.end - c.start).coerceAtLeast(0.6f),
            style = FilmTextStyle.CAPTION,
            source = clip.id
        )
        return caps.size
    }

    /** Filmin CAPTION yazılarından, başlangıca göre sıralı SRT metni. */
    fun srt(film: Film): String =
        Stt.srt(film.texts.filter { it.style == FilmTextStyle.CAPTION }
            .sortedBy { it.start }
            .map { Stt.Caption(it.text, it.start, it.end) })
}
