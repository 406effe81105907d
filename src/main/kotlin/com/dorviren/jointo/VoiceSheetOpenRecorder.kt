/*
 * Opens the recorder on the input that matches the current mic selection.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

suspend fun voiceSheetOpenRecorder(recorder: VoiceRecorder, mic: MutableState<String?>) =
    recorder.open(Audio.inputNamed(mic.value))
