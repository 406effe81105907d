/*
 * Disposal hook that cancels the voice recorder and releases the music player held in shared
 * state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class RecorderPlayerDisposer(
    private val recorder: VoiceRecorder,
    private val musicPlayer: MutableState<AudioPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The player is read at dispose time, and a null player is skipped.
        recorder.cancel(); musicPlayer.value?.release()
    }
}
