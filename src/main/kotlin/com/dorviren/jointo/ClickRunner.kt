package com.dorviren.jointo

import androidx.compose.ui.window.FrameWindowScope

/** Replays the click [spec] on this window through [DevInput.runClicks]. */
internal suspend fun FrameWindowScope.runWindowClicks(spec: String) {
    // The spec string is passed on unchanged along with the AWT window.
    DevInput.runClicks(window, spec)
}
