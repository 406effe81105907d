package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Runs one recording session of the capture screen with its shared state.
private suspend fun recordRun(
    g: RigGroup, samples: ArrayList<Pose>, recorder: VoiceRecorder, project: Project, state: EditorState,
    result: MutableState<MocapResult?>, calib: MutableState<BodyCapture?>, stopRequested: MutableState<Boolean>,
    recording: MutableState<Boolean>, withVoice: MutableState<Boolean>, micPick: MutableState<String>,
    micIssue: MutableState<String>, withMusic: MutableState<Boolean>,
    musicPlayer: MutableState<AudioPlayer?>, seconds: MutableIntState, livePose: MutableState<Pose?>,
    progress: MutableFloatState, recSec: MutableFloatState, take: MutableState<List<Pose>>, takeVoice: MutableState<String>,
) { record(g, samples, recorder, project, state, result, calib, stopRequested, recording, withVoice, micPick, micIssue, withMusic, musicPlayer, seconds, livePose, progress, recSec, take, takeVoice) }
