/*
 * Waits 60 ms, then requests focus, ignoring any thrown exception.
 */
package com.dorviren.jointo

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun recordCapsuleFocus(focus: FocusRequester) {
    delay(60)
    runCatching { focus.requestFocus() }
}
