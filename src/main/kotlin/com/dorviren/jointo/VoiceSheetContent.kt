/*
 * Builds the voice-recording sheet as a single column: speaker choice, a music-monitor switch,
 * microphone choice, the record button with its live level, text-to-speech, audio-file import, an
 * editor card per recorded clip and the music volume. It owns no state of its own; every value
 * lives in holders passed in by the caller, which this code reads to draw and writes from clicks.
 * The record button and the Space/Enter key handler drive the same holders, so both start and stop
 * takes the same way. The recording and busy flags gate most controls, so nothing else changes
 * while a take runs or is processed.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Mic
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.voiceSheetContent(
    idleFocus: FocusRequester,
    state: EditorState,
    scope: CoroutineScope,
    recorder: VoiceRecorder,
    project: Project,
    renamingClip: MutableState<AudioClip?>,
    voiceFocused: MutableState<Boolean>,
    lastKeyAt: MutableState<Long>,
    busy: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    startAt: MutableFloatState,
    speaker: MutableIntState,
    micIssue: MutableState<String?>,
    countdown: MutableIntState,
    puppets: List<RigGroup>,
    cs: ColorScheme,
    prefs: Prefs,
    inputs: MutableState<List<String>>,
    mic: MutableState<String?>,
    level: MutableFloatState,
    elapsed: MutableFloatState,
    voiceText: MutableState<String>,
) {
    // The key handler is rebuilt only when state, scope, recorder or project changes; the other
    // holders are captured when it is first built, so swapping any of them for a new holder
    // instance needs a new key here too.
    val onKey =
        remember(state, scope, recorder, project) { VoiceSheetKeyHandler(renamingClip, voiceFocused, lastKeyAt, busy, recording, state, scope, recorder, project, startAt, speaker, micIssue, countdown) }
    // The focus modifiers run in order: focusRequester comes before focusable so that requestFocus
    // lands on this column, and onKeyEvent then sees keys that no focused child consumes.
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier =
            Modifier
                .focusRequester(idleFocus)  // focus parks here so space/Enter reach onKeyEvent below
                .focusable()
                .onKeyEvent(onKey),
    ) {
        // A Unit key means this runs once each time the sheet enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // Park on the idle anchor when the sheet opens, so space/Enter start the take right away.
            idleFocus.requestFocus()
        }
        // Who is speaking: the narrator or one of the puppets.
        if (puppets.isNotEmpty()) {
            // Speakers are coded as an int in the shared holder: any negative value means the
            // narrator, otherwise it is an index into puppets.
            SheetLabel(tr("Kim konuşuyor?"))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // The narrator chip writes -1 directly, while puppet chips go through pickSpeaker.
                JChip(
                    tr("Anlatıcı"),
                    selected = speaker.intValue < 0,
                    onClick = { speaker.intValue = -1 },
                )
                // A puppet with a blank name is labelled by its position counting from one, so the
                // group at index 0 shows 1.
                puppets.forEachIndexed { i, g ->
                    JChip(
                        g.name.ifBlank { trf("Kukla %d", i + 1) },
                        selected = speaker.intValue == i,
                        onClick = { pickSpeaker(i, speaker) },
                    )
                }
            }
        }
        // Hear the music through headphones while recording.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Title and hint take the remaining width through weight, which keeps the switch
                // pinned to the right edge.
                Text(
                    tr("Kayıtta müziği kulaklıktan duy"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    tr("Hoparlörde ses kayda karışır; yalnızca kulaklık takılıyken aç."),
                    fontSize = 11.sp,
                    color = cs.onSurfaceVariant,
                )
            }
            // The switch is disabled during a take, so the monitoring choice cannot change
            // mid-recording; changes go through onRecordingMusicChanged with the state and prefs.
            Switch(
                state.recordingMusic,
                { onRecordingMusicChanged(state, prefs, it) },
                enabled = !recording.value,
                colors =
                    SwitchDefaults.colors(
                        checkedTrackColor = JointoPurple,
                    ),
            )
        }
        // Which microphone? Shown only once there's an actual choice.
        if (inputs.value.size > 1) {
            // With one or zero inputs the whole section is hidden and the recorder uses whatever
            // mic holds.
            SheetLabel(tr("Mikrofon"))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // A saved mic name that is no longer among the inputs still counts as the default
                // here, so exactly one chip shows selected even after a device is unplugged.
                JChip(
                    tr("Sistem varsayılanı"),
                    selected = mic.value == null || mic.value !in inputs.value,
                    onClick = {
                        if (!recording.value) {
                            // Clearing both the holder and the stored key makes the next session
                            // also start on the system default; the stored key is removed through
                            // Prefs.of rather than the prefs passed in.
                            mic.value = null
                            Prefs.of("jointo").remove("voice.mic")
                        }
                    },
                )
                // Each device chip compares by name only, so two inputs with the same name would
                // both show selected.
                inputs.value.forEach { name ->
                    JChip(
                        name,
                        selected = mic.value == name,
                        onClick = { onMicSelected(name, recording, mic) },
                    )
                }
            }
        }
        // The record button, gradient-filled; one tap toggles.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The halo and the button share a centered Box, so the halo is drawn behind the button
            // and grows evenly on all sides.
            Box(contentAlignment = Alignment.Center) {
                if (recording.value) {
                    // Halo that grows with the live input level.
                    Box(
                        modifier =
                            Modifier
                                .size((96 + 40 * level.floatValue).dp)
                                .clip(CircleShape)
                                .background(Color(0x33E84677))
                    )
                }
                // The halo side is 96 + 40 × level in dp: silent input gives 96 dp, level 0.5
                // gives 116 dp, level 1 gives 136 dp, always wider than this 84 dp button.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .size(84.dp)
                            .shadow(10.dp, shape = CircleShape)
                            .clip(CircleShape)
                            .background(
                                if (recording.value) {
                                    // While recording, the fill switches to a flat color, so the
                                    // gradient doubles as the idle cue.
                                    SolidColor(
                                        Color(0xFFE84677)
                                    )
                                } else {
                                    primaryGradient
                                }
                            )
                            .clickable(enabled = !busy.value) {
                                // This is the same toggle the keyboard path uses, fed with the
                                // same holders, so a tap and a key press cannot drift apart; the
                                // click is ignored while busy.
                                keyToggle(lastKeyAt, busy, recording, state, scope, recorder, project, startAt, speaker, micIssue, countdown)
                            },
                ) {
                    if (recording.value) {
                        // Stop symbol while recording.
                        Box(
                            modifier =
                                Modifier
                                    .size(26.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color.White)
                        )
                    } else {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = tr("Sesi kaydet"),
                            tint = Color.White,
                            modifier = Modifier.size(38.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Branch order matters: busy is checked before recording, so if both are true the
            // processing text wins.
            val status =
                when {
                    busy.value -> tr("Ses işleniyor…")
                    // Elapsed seconds are shown with one decimal, so an elapsed value of 4.26
                    // reads as 4.3.
                    recording.value -> trf("Kaydediliyor · %.1f sn", elapsed.floatValue)
                    else -> trf("Kayıt %.1f. saniyeden başlar", state.time)
                }
            // The status line turns the recording color only during a take, including while the
            // processing text is shown if recording is still set.
            Text(
                status,
                fontWeight = FontWeight.Bold,
                color = if (recording.value) Color(0xFFE84677) else cs.onSurfaceVariant,
            )
            Text(
                tr("İpucu: önce zaman çizelgesinde başlangıç karesini seç."),
                fontSize = 11.sp,
                color = cs.onSurfaceVariant,
            )
            Text(
                tr("Boşluk ya da Enter ile başlat; 3-2-1 sayımından sonra kayıt açılır."),
                fontSize = 11.sp,
                color = cs.onSurfaceVariant,
            )
            // Live input meter: you can see the microphone is hearing you before the take.
            if (!recording.value && !busy.value && micIssue.value == null) {
                Spacer(Modifier.height(8.dp))
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier =
                        Modifier
                            .width(180.dp)
                            .height(6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(cs.outline.copy(alpha = 0.5f)),
                ) {
                    // The fill width is the level clamped to 0.02..1 of the 180 dp track: silence
                    // still shows a 3.6 dp stub, 0.5 fills 90 dp, and anything above 1 fills the
                    // track.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(level.floatValue.coerceIn(0.02f, 1f))
                                .background(primaryGradient)
                    )
                }
                Text(
                    tr("Mikrofon hazır; konuşunca çubuk oynar"),
                    fontSize = 11.sp,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Microphone trouble, with a shortcut to the privacy settings.
            micIssue.value?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0x1AE84677))
                            .padding(12.dp),
                ) {
                    Text(
                        msg,
                        fontSize = 12.sp,
                        color = cs.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    SmallAction(tr("Gizlilik ayarlarını aç")) {
                        // The action only opens the system settings; micIssue is left as it is, so
                        // the panel stays until other code clears it.
                        Audio.openMicSettings()
                    }
                }
            }
        }
        // Text-to-speech card, hidden while a take runs or is being processed.
        if (!recording.value && !busy.value) {
            // The speaker holder is passed in, so the generated clip takes whichever speaker is
            // selected when the card finishes, not when it was opened.
            // Its text field reports focus as the balloon field does, so Space and Enter type there.
            TtsCard(project.id, true, onTextFocus = { onVoiceFocusChanged(voiceFocused, it) }) { speech, file, text, flag ->
                addSpeechFrom(state, speaker, speech, file, text, flag)
            }
        }
        // Import an existing audio file as a clip; the optional text becomes its balloon text.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, cs.outline, RoundedCornerShape(16.dp))
                    .padding(12.dp),
        ) {
            // The text typed here is shared with the import button below and is cleared only after
            // a successful add.
            SheetLabel(tr("Ses dosyasından"))
            Box(
                contentAlignment = Alignment.TopStart,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(cs.surfaceVariant)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // The placeholder hides on any character, spaces included, yet whitespace-only
                // text is later treated as no balloon.
                if (voiceText.value.isEmpty()) {
                    Text(
                        tr("Balon metni (isteğe bağlı)"),
                        fontSize = 13.sp,
                        color = cs.onSurfaceVariant,
                    )
                }
                // Focus changes are reported to the voiceFocused holder, which the key handler
                // also receives, so Space and Enter reach this field while it has focus.
                BasicTextField(
                    value = voiceText.value,
                    onValueChange = { onVoiceTextChanged(voiceText, it) },
                    textStyle = TextStyle(fontSize = 13.sp, color = cs.onSurface),
                    cursorBrush = SolidColor(JointoPurple),
                    modifier = Modifier.fillMaxWidth().onFocusChanged { onVoiceFocusChanged(voiceFocused, it) }.doneKeys(true),
                )
            }
            TonalButton(
                tr("Ses dosyası ekle…"),
                onClick = {
                    // A pick must not stack on a recording in flight.
                    if (!recording.value && !busy.value) {
                        FileDialogs.open(
                                tr("Ses dosyası ekle…"),
                                FileDialogs.AUDIO,
                            )
                            ?.let { f ->
                                // Blank text attaches no balloon.
                                val text = voiceText.value.takeIf { it.isNotBlank() }
                                // The clip takes the speaker selected at the moment of the pick;
                                // when addVoiceFile reports failure the typed text stays so the
                                // user can retry.
                                if (state.addVoiceFile(f, speaker.intValue, text))
                                    voiceText.value = ""
                            }
                    }
                },
                icon = Icons.Default.Add,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                tr("WAV, MP3 ya da M4A; seçili kukla konuşur, ağzı sesle oynar. Kayıt oynatma çubuğundan başlar."),
                fontSize = 11.sp,
                color = cs.onSurfaceVariant,
            )
        }
        // This project's takes: preview, rename, waveform, speaker, position and level.
        if (project.clips.isNotEmpty()) {
            SheetLabel(tr("Kayıtlar"))
            // Reading tick subscribes this block to it, so edits that bump tick redraw the cards
            // even though the clip objects themselves are not observable.
            state.tick  // read so clip edits recompose this list
            // Iterating a copy keeps this loop stable even if the live list changes while it runs.
            project.clips.toList().forEach { c ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .border(1.dp, cs.outline, RoundedCornerShape(16.dp))
                            .padding(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Play this take on its own.
                        val playing = ClipPreview.playing == c.src
                        // Toggle passes the clip's own volume, so the preview plays at the level
                        // set on the slider below.
                        IconButton({ ClipPreview.toggle(c.src, c.volume) }) {
                            Icon(
                                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                                if (playing) tr("Durdur") else tr("Oynat"),
                                tint =
                                    if (playing) JointoPurple
                                    else LocalContentColor.current,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // Rename happens in place of the name.
                            if (renamingClip.value === c) {
                                RenameField(
                                    c.name,
                                    Modifier.fillMaxWidth(),
                                    { onRenameConfirmed(c, state, renamingClip, it) },
                                )
                            } else {
                                // The second line shows start and duration in seconds with one
                                // decimal each.
                                Text(c.name, fontWeight = FontWeight.ExtraBold)
                            }
                            Text(
                                trf("%.1f sn'de başlar · %.1f sn", c.start, c.duration),
                                fontSize = 12.sp,
                                color = cs.onSurfaceVariant,
                            )
                        }
                        // Starting a rename goes through onRenameRequested with this clip and the
                        // holder.
                        IconButton({ onRenameRequested(c, renamingClip) }) {
                            Icon(
                                Icons.Default.Edit,
                                tr("Yeniden adlandır"),
                                modifier =
                                    Modifier
                                        .size(16.dp)
                                        .focusProperties {
                                            // Only the small icon is marked non-focusable; the
                                            // surrounding IconButton keeps its own focus
                                            // behaviour.
                                            canFocus = false
                                        }
                            )
                        }
                        // Removal sits right beside the name.
                        IconButton({ state.removeClip(c) }) {
                            Icon(
                                Icons.Default.Close,
                                tr("Kaydı sil"),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                    // The take's waveform under its name.
                    Canvas(modifier = Modifier.fillMaxWidth().height(28.dp)) {
                        // The canvas is the full card width and 28 dp tall, and drawWaveform draws
                        // the clip into that area.
                        drawWaveform(c)
                    }
                    // Who this take belongs to: narrator or a puppet.
                    if (puppets.isNotEmpty()) {
                        // These chips edit the clip's own speaker through editClip and leave the
                        // sheet-wide speaker for new takes unchanged.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                        ) {
                            // The same encoding as the sheet chips applies: -1 for the narrator,
                            // otherwise the puppet index.
                            JChip(
                                tr("Anlatıcı"),
                                selected = c.puppet < 0,
                                onClick = { state.editClip(c, puppet = -1) },
                            )
                            puppets.forEachIndexed { i, g ->
                                JChip(
                                    g.name.ifBlank { trf("Kukla %d", i + 1) },
                                    selected = c.puppet == i,
                                    onClick = { state.editClip(c, puppet = i) },
                                )
                            }
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Moves the clip so it starts at the current playhead; with the playhead
                        // at 12.4 seconds the clip start becomes 12.4.
                        SmallAction(tr("Buraya taşı")) { state.editClip(c, start = state.time) }
                        Text(
                            tr("Ses"),
                            fontSize = 12.sp,
                            color = cs.onSurfaceVariant,
                        )
                        // The slider uses its default 0..1 range, and every drag step goes through
                        // onClipVolumeChanged with the state and the clip.
                        Slider(
                            value = c.volume,
                            onValueChange = { onClipVolumeChanged(state, c, it) },
                            modifier = Modifier.weight(1f),
                            colors =
                                SliderDefaults.colors(
                                    thumbColor = JointoPurple,
                                    activeTrackColor = JointoPurple,
                                ),
                        )
                    }
                }
            }
        }
        // The music volume row appears only once the project has music attached.
        if (project.music != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Müzik sesi"),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(96.dp),
                )
                // The value reads straight from the project, and changes go through
                // onMusicVolumeChanged with the state, over the slider's default 0..1 range.
                Slider(
                    value = project.musicVolume,
                    onValueChange = { onMusicVolumeChanged(state, it) },
                    modifier = Modifier.weight(1f),
                    colors =
                        SliderDefaults.colors(
                            thumbColor = JointoPurple,
                            activeTrackColor = JointoPurple,
                        ),
                )
            }
        }
    }
}
