package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ── Video export -> pass-through op, hands off to the shell exporter ─────────
fun applyVideoExport(state: EditorState, bgR: Int, bgG: Int, bgB: Int) {
    state.applyOp { p ->
        var next = p
        // A negative red leaves the background as it is; a negative green marks the grey preset.
        if (bgR >= 0) {
            next = if (bgG < 0) {
                // grey preset: r carries the shade
                next.copy(
                    look = next.look.copy(
                        bgR = bgR / 255f, bgG = bgR / 255f, bgB = bgR / 255f,
                    )
                )
            } else {
                next.copy(
                    look = next.look.copy(
                        bgR = bgR / 255f, bgG = bgG / 255f, bgB = bgB / 255f,
                    )
                )
            }
        }
        next
    }
    state.exportWhat = "video"
    // The export targets the item selected at the time of this call.
    state.exportIndex = state.selected
    state.exportOpen = true
}

// ─────────────────────────────── Voice ──────────────────────────────────────

// Gathers any clip kept as audio into its own "Audio" folder of the saved take,
// so a take out in Files carries its sound with it.
fun buildTakeWithAudio(project: JointoProject, title: String): String {
    val take = buildTake(project, title)
    val audioNames = mutableSetOf<String>()
    for (puppet in project.rig.puppets) {
        for (node in puppet.nodes) {
            // The media type matches regardless of case and surrounding spaces.
            if (node.mediaType.trim().lowercase() == "audio" && node.clipPath.isNotBlank()) {
                // Only the file name is kept, so clips with the same name in different folders
                // collapse to one entry.
                audioNames.add(File(node.clipPath).name)
            }
        }
    }
    // Without audio clips no folder is touched.
    if (audioNames.isEmpty()) return take
    val base = java.net.URLDecoder.decode(
        take.removePrefix("jointo://scene/"), "UTF-8"
    ).removeSuffix(".jteou")
    // If no folder comes back, the take is returned without its audio.
    val folderUri = platformShareStringFile("$base.jteou", Format.URI) ?: return take
    val audioDir = File(folderUri, "Audio")
    audioDir.mkdirs()
    val clearThese = audioDir.listFiles() ?: emptyArray()
    // Only plain files are cleared, so audio left from an earlier save can't linger; subfolders
    // stay.
    for (sibling in clearThese) {
        if (sibling.isFile) sibling.delete()
    }
    for (name in audioNames) {
        File(name).copyTo(File(audioDir, name), overwrite = true)
    }
    return take
}

@Composable
fun VoiceSheet(state: EditorState, onDismiss: () -> Unit) {
    val project = state.project
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val recorder = remember { VoiceRecorder() }
    var recording by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var level by remember { mutableFloatStateOf(0f) }
    var elapsed by remember { mutableFloatStateOf(0f) }
    var startAt by remember { mutableFloatStateOf(0f) }
    var countdown by remember { mutableIntStateOf(0) }
    var lastKeyAt by remember { mutableStateOf(0L) }
    var renamingClip by remember { mutableStateOf<ClipPath?>(null) }
    var voiceText by remember { mutableStateOf("") }
    var voiceFocused by remember { mutableStateOf(false) }
    val idleFocus = remember { FocusRequester() }
    var inputs by remember { mutableStateOf(listOf<String>()) }
    var mic by remember { mutableStateOf(Prefs.of("jointo").getString("voice.mic", null)) }
    var micIssue by remember { mutableStateOf<String?>(null) }
    val puppets = project.rig.puppets
    val hasPuppets = puppets.isNotEmpty()
    // With no puppets the speaker is -1; otherwise the last motion puppet is clamped into range.
    var speaker by remember {
        mutableIntStateOf(if (hasPuppets) state.motionPuppet.coerceIn(0, puppets.size - 1) else -1)
    }
    val prefs = remember { Prefs.of("jointo") }
    // Restore the saved "voice.music" choice.
    LaunchedEffect(Unit) { state.recordingMusic = prefs.getBoolean("voice.music", false) }
    // Release the recorder when the sheet leaves.
    DisposableEffect(Unit) {
        onDispose { if (recording) recorder.stop() }
    }
    LaunchedEffect(Unit) {
        inputs = withContext(Dispatchers.IO) { VoiceRecorder.inputs() }
    }
    // (Re)open the mic whenever the chosen device or the take state changes,
    // then keep the level meter fed while it is open.
    LaunchedEffect(mic, recording, busy) {
        if (!recording && !busy) {
            val ok = withContext(Dispatchers.IO) { recorder.start(mic) }
            micIssue = if (ok) null else micFailText(recorder.failure)
            // The level is polled only if the mic opened, every 60 ms (about 16 reads a second).
            while (ok) { level = recorder.level(); delay(60) }
        }
    }
    // Countdown, then start the take.
    LaunchedEffect(countdown > 0) {
        if (countdown <= 0) return@LaunchedEffect
        // Each tick is 700 ms, so a countdown of 3 starts the take about 2.1 s later.
        while (countdown > 0) { Beeps.tick(); delay(700); countdown -= 1 }
        // The mic is passed as a lambda so the take reads the device chosen at start time.
        VoiceSheet_startTake(recorder, project, state, { mic }, { micIssue = it }, { recording = it })
    }
    // Level + elapsed poll while recording.
    LaunchedEffect(recording) {
        while (recording) { level = recorder.level(); elapsed = recorder.elapsed(); delay(60) }
    }

    // While recording or counting down, only the record capsule shows.
    if (recording || countdown > 0) {
        RecordCapsule(
            countdown = countdown,
            elapsed = elapsed,
            level = level,
            onKey = {
                VoiceSheet_keyToggle(
                    lastKeyAt = { lastKeyAt = it },
                    busy = { busy },
                    recording = { recording },
                    state = state,
                    scope = scope,
                    recorder = recorder,
                    project = project,
                    takeStart = { startAt = it },
                    speaker = { speaker },
                    onMicIssue = { micIssue = it },
                    countdown = { countdown = it },
                )
            },
            onStop = {
                if (recording) {
                    VoiceSheet_stop(state, scope, { recording = it }, { busy = it }, recorder, project, { startAt = it }, { speaker = it }, { micIssue = it })
                }
            },
            onCancel = {
                VoiceSheet_cancelTake(recorder, state, project, { countdown = it }, { recording = it }, { startAt = it })
            },
        )
        // Returning here keeps the sheet out of composition while the capsule shows.
        return
    }

    JSheet(
        title = tr("Seslendir"),
        subtitle = tr("Mikrofona konuş; kuklanın ağzı sesinle birlikte oynasın."),
        onDismiss = { onDismiss() },
    ) {
        VoiceSheetBody(
            idleFocus = idleFocus,
            state = state,
            scope = scope,
            recorder = recorder,
            project = project,
            renamingClip = renamingClip,
            voiceFocused = { voiceFocused },
            lastKeyAt = { lastKeyAt },
            busy = { busy },
            recording = { recording },
            takeStart = { startAt },
            speaker = { speaker },
            micIssue = { micIssue },
            countdown = { countdown },
            puppets = puppets,
            t = cs,
            prefs = prefs,
            inputs = inputs,
            mic = { mic },
            level = { level },
            elapsed = { elapsed },
            onRename = { renamingClip = it },
            voiceText = { voiceText },
            onVoiceTextChange = { voiceText = it },
            onVoiceFocus = { voiceFocused = it },
            onInputs = { inputs = it },
        )
    }
}
