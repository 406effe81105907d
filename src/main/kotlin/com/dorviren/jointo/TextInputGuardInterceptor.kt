package com.dorviren.jointo

import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/** Marks a text input session as active in [Shortcuts] for as long as the platform session runs. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object TextInputGuardInterceptor : PlatformTextInputInterceptor {
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        next: PlatformTextInputSession,
    ): Nothing {
        Shortcuts.textSessionStarted()
        // finally marks the session ended even on cancellation or an exception; startInputMethod
        // returns Nothing, so it never completes normally.
        try {
            next.startInputMethod(request)
        } finally {
            Shortcuts.textSessionEnded()
        }
    }
}
