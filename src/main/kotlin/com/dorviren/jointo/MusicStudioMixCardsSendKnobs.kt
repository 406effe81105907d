package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Two send knobs (A and B) of a mix track; each change is written to the project's copy of the track.
@Composable
internal fun mixCardsSendKnobs(t: MTrack, col: Color, st: MusicEditorState) {
    // A missing track id skips the write, but live() still runs; every change during a drag falls
    // between beginGesture and endGesture.
    MKnob(t.sendA, td("A · yankı"), pct(t.sendA), col, 38.dp,
        onStart = { st.beginGesture() },
        onEnd = { st.endGesture(td("Gönderme")) },
        onChange = { st.project.track(t.id)?.sendA = it; st.live() })
    // Same wiring as send A, but writes sendB.
    MKnob(t.sendB, td("B · eko"), pct(t.sendB), col, 38.dp,
        onStart = { st.beginGesture() },
        onEnd = { st.endGesture(td("Gönderme")) },
        onChange = { st.project.track(t.id)?.sendB = it; st.live() })
}
