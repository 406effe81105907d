/*
 * Hosts a collaboration session with the start sheet's current mode, class flag and trimmed
 * nickname, and returns the Result of CollabSession.host as it is.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlin.Result

suspend fun collabStartSheetStartTask(
    s: EditorState,
    mode: MutableState<CollabMode>,
    cls: MutableState<Boolean>,
    nick: MutableState<String>
): Result<CollabSession> =
    CollabSession.host(s, mode.value, cls.value, nick.value.trim())
