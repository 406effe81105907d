/*
 * Sends the raw class code and the trimmed nickname to the default class API, turning any thrown
 * exception into a failed Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlin.text.trim

suspend fun collabJoinSheetEnrollTask(code: MutableState<String>, nick: MutableState<String>): Result<StudentEnrollment> =
    runCatching { CollabApi.default.joinClass(code.value, nick.value.trim()) }
