package com.dorviren.jointo

/** Stops playback, or starts it from the editor's playhead. */
fun togglePlay(st: MusicEditorState) {
    if (MusicPlayer.playing) MusicPlayer.stop()
    else MusicPlayer.play(st.playhead.toDouble())
}
