/*
 * Composable voice-recording sheet that keeps all its UI state in remembered holders and shares
 * one recorder among its effects and helpers. While no take is running and nothing is busy, it
 * opens the chosen microphone and polls its level every 60 ms. A countdown beeps and then starts a
 * take. While recording or counting down, it shows only the record capsule and returns early.
 * Otherwise it draws the sheet body and passes every holder down, so the child helpers read and
 * write the same state.
 */
package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun VoiceSheet(state: EditorState, onDismiss: () -> Unit) {
    val project = state.project
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Remembered so the same recorder survives recompositions; the effects, the capsule callbacks
    // and the sheet body all use this instance.
    val recorder = remember { VoiceRecorder() }
    val recording = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val level = remember { mutableFloatStateOf(0f) }
    val elapsed = remember { mutableFloatStateOf(0f) }
    val startAt = remember { mutableFloatStateOf(0f) }
    val countdown = remember { mutableIntStateOf(0) }
    val lastKeyAt = remember { mutableStateOf(0L) }
    val renamingClip = remember { mutableStateOf<AudioClip?>(null) }
    val voiceText = remember { mutableStateOf("") }
    val voiceFocused = remember { mutableStateOf(false) }
    val idleFocus = remember { FocusRequester() }
    val inputs = remember { mutableStateOf(listOf<String>()) }
    // A null mic is the system default.
    val mic = remember { mutableStateOf(Prefs.of("jointo").getString("voice.mic", null)) }
    val micIssue = remember { mutableStateOf<String?>(null) }
    val puppets = project.rig.puppets
    val hasPuppets = puppets.isNotEmpty()
    val speaker = remember {
        // Clamps motionPuppet into the valid puppet range, e.g. 5 with three puppets gives 2; -1
        // means there is no puppet. The value is computed only on first composition.
        mutableIntStateOf(if (hasPuppets) state.motionPuppet.coerceIn(0, puppets.size - 1) else -1)
    }
    val prefs = remember { Prefs.of("jointo") }
    // Restore the saved "voice.music" choice.
    LaunchedEffect(Unit) { state.recordingMusic = prefs.getBoolean("voice.music", false) }
    // Release the recorder when the sheet leaves: a running take is dropped, an idle mic is closed.
    DisposableEffect(Unit) {
        // The recording flag is read at dispose time, so only an idle recorder is closed here.
        onDispose { if (!recording.value) recorder.close() }
    }
    DisposableEffect(Unit) { voiceSheetOnDispose(this, recorder, state, recording) }
    LaunchedEffect(Unit) {
        // Devices are listed on the IO dispatcher, and only their names are kept for the picker.
        inputs.value = withContext(Dispatchers.IO) { Audio.inputs().map { it.name } }
    }
    // (Re)open the mic whenever the chosen device or the take state changes,
    // then keep the level meter fed while it is open.
    LaunchedEffect(mic.value, recording.value, busy.value) {
        // Changing the mic, recording or busy cancels the running loop and restarts this block, so
        // the mic is opened here only when idle.
        if (!recording.value && !busy.value) {
            val ok = withContext(Dispatchers.IO) { recorder.open(Audio.inputNamed(mic.value)) }
            micIssue.value = if (ok) null else micFailText(recorder.failure)
            // Runs until a key change or leaving composition cancels it; if open fails, the level
            // is not updated here.
            while (ok) { level.floatValue = recorder.level(); delay(60) }
        }
    }
    // Countdown, then start the take.
    LaunchedEffect(countdown.intValue > 0) {
        // The key is a boolean, so the block restarts only when the countdown turns positive or
        // drops to zero, not on each decrement. For example, a countdown of 3 gives three ticks
        // over about 2.1 s before the take starts.
        if (countdown.intValue <= 0) return@LaunchedEffect
        while (countdown.intValue > 0) { Beeps.tick(); delay(700); countdown.intValue -= 1 }
        // The mic holder is passed so the take reads the device chosen at start time.
        startTake(recorder, project, state, mic, micIssue, recording)
    }
    // Level + elapsed poll while recording.
    LaunchedEffect(recording.value) {
        // Stops once recording turns false; elapsed comes from the recorder, not from a local
        // clock.
        while (recording.value) { level.floatValue = recorder.level(); elapsed.floatValue = recorder.elapsed(); delay(60) }
    }

    // While recording or counting down, only the record capsule shows.
    if (recording.value || countdown.intValue > 0) {
        RecordCapsule(
            countdown = countdown.intValue,
            elapsed = elapsed.floatValue,
            level = level.floatValue,
            onKey = {
                keyToggle(lastKeyAt, busy, recording, state, scope, recorder, project, startAt, speaker, micIssue, countdown)
            },
            onStop = {
                if (recording.value) {
                    // The guard keeps stop from running during the countdown, before a take
                    // exists.
                    stop(state, scope, recording, busy, recorder, project, startAt, speaker, micIssue)
                }
            },
            onCancel = {
                cancelTake(recorder, state, project, countdown, recording, startAt)
            },
        )
        // Returning here keeps JSheet out of the composition while the capsule shows.
        return
    }

    JSheet(
        title = tr("Seslendir"),
        subtitle = tr("Mikrofona konuş; kuklanın ağzı sesinle birlikte oynasın."),
        onDismiss = { onDismiss() },
    ) {
        // Every holder is passed by reference, so changes made in the body reach the effects
        // above.
        voiceSheetContent(
            idleFocus = idleFocus,
            state = state,
            scope = scope,
            recorder = recorder,
            project = project,
            renamingClip = renamingClip,
            voiceFocused = voiceFocused,
            lastKeyAt = lastKeyAt,
            busy = busy,
            recording = recording,
            startAt = startAt,
            speaker = speaker,
            micIssue = micIssue,
            countdown = countdown,
            puppets = puppets,
            cs = cs,
            prefs = prefs,
            inputs = inputs,
            mic = mic,
            level = level,
            elapsed = elapsed,
            voiceText = voiceText,
        )
    }
}
