package com.dorviren.jointo

import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay

/** Saves the window state after a short delay. */
internal suspend fun delayedWindowSave(state: WindowState) {
    // Cancelling this coroutine during the 500 ms wait skips the save.
    delay(500)
    WinPrefs.save(state)
}
