package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The sidechain card's key-channel menu: "Yok" clears the source, every other track of [project]
 * can be picked (a track is never its own source). A newly picked source with no depth starts at
 * 0.6. Each choice closes the menu and is one undo step.
 */
@Composable
fun SidechainSourceItems(
    state: MusicEditorState,
    track: MTrack,
    project: MusicProject,
    open: MutableState<Boolean>,
    scope: ColumnScope,
) = with(scope) {
    DropdownMenuItem(
        text = { Text(td("Yok")) },
        onClick = {
            open.value = false
            state.change(td("Sidechain")) { it.track(track.id)?.sidechain?.source = null }
        })
    project.tracks.filter { it.id != track.id }.forEach { o ->
        DropdownMenuItem(
            text = { Text(o.name) },
            onClick = {
                open.value = false
                state.change(td("Sidechain")) {
                    it.track(track.id)?.sidechain?.let { sc -> sc.source = o.id; if (sc.amount <= 0f) sc.amount = 0.6f }
                }
                state.message = td("Sidechain") + ": " + o.name
            })
    }
}
