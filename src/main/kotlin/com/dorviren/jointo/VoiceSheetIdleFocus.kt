/*
 * Waits 60 ms, then requests the idle focus, ignoring any thrown exception.
 */
package com.dorviren.jointo

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun voiceSheetIdleFocus(idleFocus: FocusRequester) {
    delay(60)
    runCatching { idleFocus.requestFocus() }
}
