package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/**
 * Resets the window title when the effect is disposed.
 */
private class WindowTitleReset(private val scope: FrameWindowScope) : DisposableEffectResult {
    /**
     * Overwrites any title shown while active with the fixed app name.
     */
    override fun dispose() { scope.window.title = "Jointo" }
}
