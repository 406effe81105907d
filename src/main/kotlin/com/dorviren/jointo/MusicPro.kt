package com.dorviren.jointo

import org.json.JSONObject

/** Müzik özellikleri için ücretli kapılar. */
object MusicPro {

    /** Ücretsiz iz üst sınırı (Pro'da sınırsız). */
    const val FREE_TRACKS = 8

    /** Ücretsizde dışa aktarım için süre sınırı (sn). */
    const val FREE_EXPORT_SEC = 180.0

    /** Pro durumunu zorlar; null ise genel Pro durumu kullanılır. */
    @Volatile
    var override: Boolean? = null

    /**
     * A non-null override wins over the global Pro state.
     */
    val active: Boolean
        get() = override ?: Pro.active

    /** Bu özellik şu an açık mı? */
    fun allowed(f: MusicFeature): Boolean = active

    /** Erişim yoksa kilit istisnası fırlatır. */
    fun require(f: MusicFeature) {
        if (!allowed(f)) throw MusicProLocked(f)
    }

    fun canAddTrack(p: MusicProject): Boolean =
        allowed(MusicFeature.UNLIMITED_TRACKS) || p.tracks.size < FREE_TRACKS

    /**
     * Example: 7 tracks plus adding 2 gives 9 > 8, so it throws; adding 1 gives 8 and passes.
     */
    fun requireTrackSlot(p: MusicProject, adding: Int = 1) {
        if (!allowed(MusicFeature.UNLIMITED_TRACKS) && p.tracks.size + adding > FREE_TRACKS)
            throw MusicProLocked(MusicFeature.UNLIMITED_TRACKS)
    }

    /** Ücretsiz planın varsayılan dışa aktarımı (MP3 varsa MP3, yoksa M4A). */
    fun freeFormat(): MusicMix.Format =
        if (MusicMix.mp3Available) MusicMix.Format.MP3 else MusicMix.Format.M4A

    /** Dışa aktarım kapıları: WAV/24-bit Pro; ücretsizde MP3/M4A, 3 dk ve 8 iz sınırı. */
    fun checkExport(p: MusicProject, format: MusicMix.Format, bits: Int = 16) {
        // Pro skips every limit below.
        if (active) return
        if (format == MusicMix.Format.WAV || bits > 16)
            throw MusicProLocked(MusicFeature.LOSSLESS_EXPORT)
        // Ücretsiz normal seviye: MP3 (veya kodek yoksa M4A) + 3 dk sınırı
        if (format != freeFormat() && format != MusicMix.Format.MP3)
            throw MusicProLocked(MusicFeature.LOSSLESS_EXPORT)
        // Checks run in order and the first failing one decides which feature the exception names.
        if (p.lengthSec() > FREE_EXPORT_SEC)
            throw MusicProLocked(MusicFeature.LONG_EXPORT)
        if (p.tracks.size > FREE_TRACKS)
            throw MusicProLocked(MusicFeature.UNLIMITED_TRACKS)
    }

    /** sf2 enstrümanlar ses kütüphanesi özelliğini gerektirir. */
    fun instrumentAllowed(o: JSONObject?): Boolean =
        when (MusicInstrumentSpec.type(o)) {
            "sf2" -> allowed(MusicFeature.SOUND_LIBRARY)
            else -> true
        }

    fun requireInstrument(o: JSONObject?) {
        if (!instrumentAllowed(o)) throw MusicProLocked(MusicFeature.SOUND_LIBRARY)
    }

    /** Ücretsiz plan için ücretli sesi en yakın ücretsiz ayarla değiştirir. */
    fun freeSubstitute(o: JSONObject): JSONObject = when {
        // Allowed instruments come back as the same object, unchanged.
        instrumentAllowed(o) -> o
        MusicInstrumentSpec.isDrums(o) -> MusicInstrumentSpec.drums("909")
        else -> MusicInstrumentSpec.synth(
            when (o.optInt("program") / 8) {
                4 -> "sub_bass"
                5, 6, 11, 12 -> "warm_pad"
                10 -> "supersaw_lead"
                else -> "pluck"
            }
        )
    }

    fun lockedText(f: MusicFeature): String =
        tdf("Pro ile aç: %s", td(f.label))
}
