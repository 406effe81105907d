package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Cleanup for the voice sheet: a take still running when the sheet leaves is dropped. */
internal fun voiceSheetOnDispose(
    scope: DisposableEffectScope,
    recorder: VoiceRecorder,
    state: EditorState,
    recording: MutableState<Boolean>,
): DisposableEffectResult = scope.onDispose {
    // Only a running take is cancelled here.
    if (recording.value) {
        recorder.cancel()
        state.recordingVoice = false
        state.playing = false
    }
}

/** Opens the selected microphone and starts capturing; reports the failure on the sheet otherwise. */
internal fun startTake(
    recorder: VoiceRecorder,
    project: Project,
    state: EditorState,
    mic: MutableState<String?>,
    micIssue: MutableState<String?>,
    recording: MutableState<Boolean>,
) {
    if (recorder.start(project.id, Audio.inputNamed(mic.value))) {
        micIssue.value = null
        recording.value = true
        state.recordingVoice = true
        state.playing = true
    } else {
        micIssue.value = micFailText(recorder.failure)
        state.message = tr("Mikrofon açılamadı")
    }
}

/** Remembers where the take starts and begins a 3-step countdown before recording. */
private fun begin(
    state: EditorState,
    recording: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    startAt: MutableFloatState,
) {
    // Ignored while recording, finishing a file or already counting down.
    if (!recording.value && !busy.value && countdown.intValue <= 0) {
        ClipPreview.stop()
        // The start time is taken when the key is pressed, before the countdown, so the clip is
        // placed at that playhead position.
        startAt.floatValue = state.time
        countdown.intValue = 3
    }
}

/** Ends the take, finishes the file off the main thread and adds the resulting clip. */
internal fun stop(
    state: EditorState,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    recorder: VoiceRecorder,
    project: Project,
    startAt: MutableFloatState,
    speaker: MutableIntState,
    micIssue: MutableState<String?>,
) {
    // Flags drop before the launch so a second press cannot call stop again, and busy keeps begin
    // and keyToggle out until the file is finished.
    recording.value = false
    state.playing = false
    state.recordingVoice = false
    busy.value = true
    scope.launch {
        var clip: AudioClip? = null
        var silent = false
        var cut = false
        // Results are copied out of the IO block into locals, so the checks below run back on the
        // scope's own context.
        withContext(Dispatchers.IO) {
            val s = Ref.BooleanRef()
            val k = Ref.BooleanRef()
            val c = Ref.ObjectRef<AudioClip>()
            voiceSheetStop(recorder, s, k, c, project, startAt, speaker)
            silent = s.element
            cut = k.element
            clip = c.element
        }
        // Cleared whether or not a clip came back, so a silent or too-short take never leaves the
        // sheet locked.
        busy.value = false
        val c = clip
        if (c != null) {
            state.addClip(c)
            if (cut) {
                state.message = trf("Ses çok uzun: yalnızca ilk %d dakikası kullanılır", 10)
            }
        } else if (silent) {
            micIssue.value = tr("Mikrofon ses almadı. Gizlilik ayarlarında Jointo'ya mikrofon izni ver.")
            state.message = micIssue.value
        } else {
            state.message = tr("Kayıt çok kısa")
        }
    }
}

/** Aborts a pending countdown, or drops the running take and returns to where it started. */
internal fun cancelTake(
    recorder: VoiceRecorder,
    state: EditorState,
    project: Project,
    countdown: MutableIntState,
    recording: MutableState<Boolean>,
    startAt: MutableFloatState,
) {
    // Nothing is recording yet during the countdown, so the recorder is left alone.
    if (countdown.intValue > 0) {
        countdown.intValue = 0
        return
    }
    if (!recording.value) return
    recorder.cancel()
    recording.value = false
    state.playing = false
    state.recordingVoice = false
    state.seek(project.frameAt(startAt.floatValue + 0.0001f))
    state.message = tr("Kayıt iptal edildi")
}

/** Record key: stops a running take or begins a new one; presses within 400 ms are ignored. */
fun keyToggle(
    lastKeyAt: MutableState<Long>,
    busy: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    state: EditorState,
    scope: CoroutineScope,
    recorder: VoiceRecorder,
    project: Project,
    startAt: MutableFloatState,
    speaker: MutableIntState,
    micIssue: MutableState<String?>,
    countdown: MutableIntState,
) {
    val now = System.currentTimeMillis()
    // lastKeyAt moves only on an accepted press, so held or repeated keys within 400 ms are
    // dropped.
    if (now - lastKeyAt.value >= 400L && !busy.value) {
        lastKeyAt.value = now
        if (recording.value) {
            stop(state, scope, recording, busy, recorder, project, startAt, speaker, micIssue)
        } else {
            begin(state, recording, busy, countdown, startAt)
        }
    }
}
