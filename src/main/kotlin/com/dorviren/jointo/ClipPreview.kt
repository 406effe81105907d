package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One-at-a-time clip audio preview: toggle a clip to hear it, toggle again (or another) to
 *  switch/stop. A shared singleton so only one clip plays at once, app-wide. */
object ClipPreview {
    /** Source of the clip currently playing, or null. Compose-observable. */
    var playing by mutableStateOf<String?>(null); private set

    private var player: AudioPlayer? = null
    private var token = 0   // bumped on every start/stop; stale background starts discard themselves
    // guarded by the object's monitor: whatever starts/stops audio bumps the token, so a decode
    // still in flight from an earlier toggle can't attach itself (and start) over the newer one.
    @Synchronized fun stop() { token++; player?.release(); player = null; playing = null }

    /** Stops the current player, marks [src] as playing and returns this request's token. */
    @Synchronized private fun claim(src: String): Int {
        // Marks the source as playing before decoding starts, so the UI shows the toggle at once.
        token++; player?.release(); player = null; playing = src
        return token
    }

    /** Keeps [p] as the current player if request [my] is still current; otherwise releases it. */
    @Synchronized private fun attach(my: Int, p: AudioPlayer?): Boolean {
        if (my != token) { p?.release(); return false } // superseded while decoding
        if (p == null) { playing = null; return false } // unreadable — don't pretend we play
        player = p
        return true
    }

    /** Plays [src] from its start, also when it is the clip already playing. */
    fun play(src: String, volume: Float = 1f) {
        if (playing == src) stop()
        toggle(src, volume)
    }

    /** Start previewing [src] at [volume]. Decodes on a worker thread (don't block the UI);
     *  a stale request (superseded by a later toggle) discards itself. */
    fun toggle(src: String, volume: Float = 1f) {
        // Toggling the source that is already playing stops it instead of restarting it.
        if (playing == src) { stop(); return }
        val my = claim(src) // this request's identity for the staleness checks below
        Thread({
            // Looping is off so that isPlaying eventually turns false and the watch loop below can
            // end.
            val p = Audio.player(src)?.also { it.isLooping = false; it.setVolume(volume, volume) }
            if (attach(my, p) && p != null) {
                p.start()
                // clear `playing` when it ends naturally — but only if no newer request took over.
                // Give the clip a moment to actually start before the silence check can turn it off.
                Thread.sleep(150)
                // Polls until a newer request takes over or playback ends on its own, reading the
                // token under the lock each time.
                while (synchronized(this) { my == token } && p.isPlaying) Thread.sleep(100)
                // Only the still-current request clears the state; stop bumps the token again.
                synchronized(this) { if (my == token) stop() }
            }
        }, "jointo-clip-preview").apply { isDaemon = true; start() }
    }
}
