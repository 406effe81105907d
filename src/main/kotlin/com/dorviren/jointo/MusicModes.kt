/*
 * Opens the screen for a music mode: DJ saves any unsaved editor before showing the DJ screen,
 * QUICK sets quickOpen over a home screen, and every other mode opens a project in the editor and
 * then adjusts its mode key, tab and selected track through applyMode.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MusicModes {
    var quickOpen by mutableStateOf(false)

    fun open(mode: MusicMode, p: MusicProject? = null) {
        when (mode) {
            MusicMode.DJ -> {
                MusicNav.flush()
                Dj.openScreen()
            }
            MusicMode.QUICK -> {
                if (MusicNav.screen == null) MusicNav.openHome()
                quickOpen = true
            }
            else -> {
                // Without a given project, uses the first stored project whose company is visible,
                // and creates a new one only when none is.
                val pr = p
                    ?: MusicStore.list().firstOrNull { Companies.visible(it.company) }
                    ?: MusicStore.create(td("Yeni müzik"))
                MusicNav.open(pr)
                MusicNav.editor?.let { applyMode(it, mode) }
            }
        }
    }

    fun applyMode(st: MusicEditorState, mode: MusicMode) {
        st.mode = mode.key
        when (mode) {
            MusicMode.COMPOSER -> {
                st.tab = "notes"
                // Keeps an existing roll target; otherwise selects the first instrument track
                // holding a note clip, if there is one.
                if (st.rollTarget() == null) {
                    val inst = st.project.tracks.firstOrNull {
                            t -> t.isInstrument && t.clips.any { it.kind == ClipKind.NOTES }
                    }
                    if (inst != null) st.selTrack = inst.id
                }
            }
            MusicMode.MUSICIAN ->
                st.tab = "rec"
            else -> if (st.tab in setOf("rec", "compose", "staff")) st.tab = "pads"
        }
    }
}
