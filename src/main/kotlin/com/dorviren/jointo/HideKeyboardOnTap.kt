/*
 * A Compose pointer handler that, once installed, runs both steps on each detected tap.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// A tap clears focus and hides the on-screen keyboard.
private class HideKeyboardOnTap(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps waiting for gestures until the pointer scope is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // If keyboard is null, only the focus is cleared.
        detectTapGestures(onTap = {
            focus.clearFocus()
            keyboard?.hide()
        })
    }
}
