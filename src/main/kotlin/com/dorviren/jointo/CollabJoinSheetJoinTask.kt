/*
 * Reads the code, trimmed nickname and mode at call time and returns the Result of
 * CollabSession.join unchanged.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlin.Result

suspend fun collabJoinSheetJoinTask(
    code: MutableState<String>,
    nick: MutableState<String>,
    mode: MutableState<CollabMode>
): Result<CollabSession> =
    CollabSession.join(code.value, nick.value.trim(), mode.value)
