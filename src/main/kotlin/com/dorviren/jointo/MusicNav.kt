/*
 * Holds the observable music screen name and editor state; each navigation call first saves an
 * unsaved editor through flush, then replaces the editor and screen, and close also stops playback
 * and clears both.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MusicNav {
    var screen: String? by mutableStateOf(null)

    var editor: MusicEditorState? by mutableStateOf(null)

    fun openHome() {
        flush()
        editor = null
        screen = "home"
    }

    fun open(p: MusicProject) {
        flush()
        editor = MusicEditorState(p)
        screen = "editor"
    }

    fun close() {
        flush()
        MusicPlayer.stop()
        editor = null
        screen = null
    }

    /** Açık düzenleyici kaydedilmemişse kaydeder. */
    fun flush() {
        val s = editor ?: return
        if (!s.saved) s.save()
    }
}
