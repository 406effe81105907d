package com.dorviren.jointo

/**
 * Listening to a sound effect in the browser. It plays through [ClipPreview], so an effect and
 * any other clip preview never sound at the same time.
 */
object SfxPreview {
    /** The effect playing now, or null. Compose-observable through [ClipPreview.playing]. */
    val playing: SfxTrack? get() = SfxTrack.of(ClipPreview.playing)

    /** Plays [t] from the start, stopping whatever preview was playing; no-op if [t] plays. */
    fun play(t: SfxTrack) {
        if (playing != t) ClipPreview.toggle(t.res)
    }

    /** Stops the effect preview; a non-effect clip preview is left playing. */
    fun stop() {
        if (playing != null) ClipPreview.stop()
    }

    /** Plays [t], or stops it when it is already playing. */
    fun toggle(t: SfxTrack) = ClipPreview.toggle(t.res)
}
