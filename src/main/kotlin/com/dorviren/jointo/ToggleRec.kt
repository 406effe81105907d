package com.dorviren.jointo

/**
 * Live pad recording: the first call starts capturing pad hits (and playback, so the hits land on
 * the song's time); the second stops capturing and adds the hits as a new track in one undo step.
 */
fun toggleRec(st: MusicEditorState) {
    if (MusicPlayer.recording) {
        st.commitLive(MusicPlayer.stopRecording())
    } else {
        MusicPlayer.startRecording()
        if (!MusicPlayer.playing) MusicPlayer.play(st.playhead.toDouble())
        st.message = td("Kayıt")
    }
}
