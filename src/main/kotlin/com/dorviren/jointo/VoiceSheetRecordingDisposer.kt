/*
 * Resets recording state when the sheet's effect is disposed. It cancels the recorder, clears the
 * voice-recording flag and stops the clip preview.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceSheetRecordingDisposer(
    private val recorder: VoiceRecorder,
    private val state: EditorState,
    private val recording: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Closing the sheet mid-take must not leave the mic running.
        recorder.cancel()
        // Playback is stopped only if a take was in progress.
        if (recording.value) state.playing = false
        state.recordingVoice = false
        ClipPreview.stop()
    }
}
