/*
 * Shows three knobs for the project's bus send settings: bus A reverb, bus B delay and bus B
 * feedback. Each knob reads its value from the passed project but writes into state.project and
 * then calls state.live(). A drag is bracketed by beginGesture and endGesture, and all three knobs
 * pass the same label to endGesture.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun BusSendKnobs(
    project: MusicProject,
    state: MusicEditorState
) {
        MKnob(
            value = project.busA.reverb,
            color = MusicUi.sel,
            label = td("A · yankı"),
            display = pct(project.busA.reverb),
            size = 38.dp,
            onStart = { state.beginGesture() },
            onEnd = { state.endGesture(td("Gönderme")) }
        ) {
            // The new value goes through state.project, not the project parameter the knob reads
            // from.
            state.project.busA.reverb = it
            state.live()
        }
        MKnob(
            value = project.busB.delay,
            color = MusicUi.sel,
            label = td("B · eko"),
            display = pct(project.busB.delay),
            size = 38.dp,
            onStart = { state.beginGesture() },
            onEnd = { state.endGesture(td("Gönderme")) }
        ) {
            // For example, a full turn of the feedback knob stores 0.95.
            state.project.busB.delay = it
            state.live()
        }
        // The knob spans the full range while the stored feedback is capped at 0.95.
        MKnob(
            value = project.busB.feedback / 0.95f,
            color = MusicUi.sel,
            label = td("Geri besleme"),
            display = pct(project.busB.feedback),
            size = 38.dp,
            onStart = { state.beginGesture() },
            onEnd = { state.endGesture(td("Gönderme")) }
        ) { state.project.busB.feedback = it * 0.95f; state.live() }
}
