/*
 * Builds a quick project from the current mood, style, length and optional tempo on the default
 * dispatcher, and returns any thrown error as a failed Result instead of throwing it.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun quickSheetBuild(
    mood: MutableState<String>, style: MutableState<String>,
    secs: MutableState<Int>, bpm: MutableState<Int?>,
): Result<MusicProject> = withContext(Dispatchers.Default) {
    runCatching {
        MusicQuick.build(
            "", mood.value, style.value, secs.value, bpm.value?.toDouble(),
        )
    }
}
