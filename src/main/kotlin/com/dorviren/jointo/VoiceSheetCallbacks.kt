/*
 * Top-level helpers that route voice sheet UI events into EditorState, Compose state holders and
 * Prefs, plus a play/stop icon and a waveform painter. Most handlers write the new value straight
 * into a holder passed by the caller, while clip and music volume edits go through EditorState.
 * Renaming takes two calls: onRenameRequested stores the clip, and onRenameConfirmed clears it and
 * applies the new name.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dorviren.jointo.icons.filled.Stop
import java.io.File
import kotlin.math.max

// Voice sheet helpers of the editor: the callbacks that update the editor state and preferences,
// the play/stop icon, and the waveform drawing.

fun pickSpeaker(index: Int, speaker: MutableIntState) { speaker.intValue = index }

internal fun onRecordingMusicChanged(state: EditorState, prefs: Prefs, on: Boolean) {
    state.recordingMusic = on
    // The toggle is kept in the editor state and also saved under "voice.music".
    prefs.put("voice.music", on)
}

// The microphone choice is only saved while no recording is running.
internal fun onMicSelected(n: String, recording: MutableState<Boolean>, mic: MutableState<String?>) {
    if (!recording.value) {
        mic.value = n
        // Unlike onRecordingMusicChanged, this writes through Prefs.of("jointo") instead of a
        // passed Prefs.
        Prefs.of("jointo").put("voice.mic", n)
    }
}

internal fun addSpeechFrom(state: EditorState, speaker: MutableIntState, s: Tts.Speech, f: File, text: String, bubble: Boolean) {
    state.addSpeech(s, f, speaker.intValue, text, bubble)
}

/**
 * Longer input is cut rather than rejected: pasting 350 characters keeps the first 300.
 */
internal fun onVoiceTextChanged(voiceText: MutableState<String>, it: String) { voiceText.value = it.take(300) }

internal fun onVoiceFocusChanged(voiceFocused: MutableState<Boolean>, it: FocusState) { voiceFocused.value = it.isFocused }

@Composable
private fun PlayStopIcon(previewing: Boolean) { Icon(if (previewing) Icons.Default.Stop else Icons.Default.PlayArrow, if (previewing) tr("Durdur") else tr("Dinle"), tint = JointoPurple) }

internal fun onRenameConfirmed(c: AudioClip, state: EditorState, renamingClip: MutableState<AudioClip?>, n: String?) {
    // Clearing first closes the rename prompt even when the name is null, blank or unchanged, and
    // then no edit is made.
    renamingClip.value = null
    if (!n.isNullOrBlank() && n != c.name) state.editClip(c, name = n)
}

internal fun onRenameRequested(c: AudioClip, renamingClip: MutableState<AudioClip?>) { renamingClip.value = c }

// One bar per envelope value, centred vertically; the height never drops below 12% of the canvas.
internal fun DrawScope.drawWaveform(c: AudioClip) {
    // coerceAtLeast(1) keeps the division defined for an empty envelope, which then draws nothing;
    // a width of 200 with 50 values gives slots 4 wide.
    val n = c.env.size.coerceAtLeast(1); val bw = size.width / n
    c.env.forEachIndexed { k, v ->
        val h = size.height * (0.12f + 0.88f * v)
        // Each bar fills 70% of its slot, so a 4-wide slot draws 2.8, and it is never narrower
        // than 1.
        drawRect(JointoPurple.copy(alpha = 0.7f), Offset(k * bw, (size.height - h) / 2), Size(max(1f, bw * 0.7f), h))
    }
}

internal fun onClipVolumeChanged(state: EditorState, c: AudioClip, it: Float) { state.editClip(c, volume = it) }

internal fun onMusicVolumeChanged(state: EditorState, it: Float) { state.editMusicVolume(it) }
