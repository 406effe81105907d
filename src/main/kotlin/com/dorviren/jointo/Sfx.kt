package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The bundled sound effects ([SfxTrack]): decoding (cached), clips placed on a timeline, the
 * effect → sound pairing and the "sound with effects" setting.
 */
object Sfx {
    /** No effect sound is longer than this; decoding stops here. */
    private const val MAX_SEC = 10f
    private const val K_AUTO = "sfx.autoFx"

    private val prefs by lazy { Prefs.of("jointo") }

    /** Decoded tracks; a track whose file is missing is cached as null, so it is tried once. */
    private val cache = HashMap<SfxTrack, Audio.Pcm?>()

    /** Accent- and case-insensitive form for searching: "Rüzgâr" and "ruzgar" fold alike. */
    fun fold(s: String): String = HomeSearch.fold(s)

    /** The decoded sound of [t], or null when its file cannot be read. */
    fun pcm(t: SfxTrack): Audio.Pcm? = synchronized(cache) {
        cache.getOrPut(t) { Audio.decode(t.res, MAX_SEC) }
    }

    /** Length of [t] in seconds; 0 when it cannot be read. */
    fun duration(t: SfxTrack): Float = pcm(t)?.seconds ?: 0f

    /** A clip of [t] starting at [at] seconds, full length, with its waveform envelope. */
    fun clip(t: SfxTrack, at: Float): AudioClip {
        val p = pcm(t)
        return AudioClip(t.res, t.label, at, 1f, -1, p?.seconds ?: 0f,
            p?.let { Audio.envelope(it) } ?: FloatArray(0))
    }

    /** The sound that goes with effect [k], e.g. Patlama → Pop, Konfeti → Alkış. */
    fun forFx(k: FxKind): SfxTrack = when (k) {
        FxKind.SPARKLE -> SfxTrack.MAG_SPARKLE
        FxKind.MAGIC -> SfxTrack.MAG_SPELL
        FxKind.SMOKE -> SfxTrack.MAG_POOF
        FxKind.FIRE -> SfxTrack.NAT_FIRE
        FxKind.RAIN -> SfxTrack.NAT_RAIN
        FxKind.SNOW -> SfxTrack.MAG_TWINKLE
        FxKind.CONFETTI -> SfxTrack.CROWD_APPLAUSE
        FxKind.HEARTS -> SfxTrack.MAG_LOVE
        FxKind.BUBBLES -> SfxTrack.NAT_BUBBLES
        FxKind.LEAVES -> SfxTrack.NAT_WIND
        FxKind.DUST -> SfxTrack.MV_LAND
        FxKind.BURST -> SfxTrack.UI_POP
        FxKind.SPEED -> SfxTrack.UI_WHOOSH
        FxKind.SHAKE -> SfxTrack.COM_WOBBLE
        FxKind.BLUR -> SfxTrack.MAG_HARP
        FxKind.GRAY, FxKind.SEPIA -> SfxTrack.PAP_PAGE
        FxKind.VIGNETTE -> SfxTrack.UI_RISE
        FxKind.FLASH -> SfxTrack.UI_CLICK
    }

    /** Whether adding an effect in the studio also adds its sound ([autoClipFor]). Saved. */
    private var autoFxState by mutableStateOf(prefs.getBoolean(K_AUTO, false))
    var autoFx: Boolean
        get() = autoFxState
        set(v) { autoFxState = v; prefs.put(K_AUTO, v) }

    /** The clip of effect [k]'s sound at [at] seconds when [autoFx] is on, else null. */
    fun autoClipFor(k: FxKind, at: Float): AudioClip? = if (autoFx) clip(forFx(k), at) else null

    /**
     * Loudness of [p]: integrated loudness (LUFS, gated) and true peak (dBFS), measured by
     * [MusicLoudness]. A mono sound is measured as a single channel; beyond two channels only the
     * first two count.
     */
    fun measure(p: Audio.Pcm): Pair<Double, Double> {
        val n = p.data.size / p.ch
        val l = FloatArray(n) { p.data[it * p.ch] / 32768f }
        // A silent second channel adds no power, so mono is not counted twice.
        val r = if (p.ch >= 2) FloatArray(n) { p.data[it * p.ch + 1] / 32768f } else FloatArray(n)
        val res = MusicLoudness.measure(l, r)
        return res.integrated to res.truePeakDb
    }
}
