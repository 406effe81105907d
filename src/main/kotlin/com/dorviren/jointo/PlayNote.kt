package com.dorviren.jointo

/** Plays MIDI note [pitch] briefly on the instrument of track [t]. */
internal fun playNote(t: MTrack, pitch: Int) {
    MusicPlayer.audition(t.id, pitch)
}
