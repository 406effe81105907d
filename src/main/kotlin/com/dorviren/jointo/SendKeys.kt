/*
 * Passes the key spec and this scope's window to DevInput.runKeys.
 */
package com.dorviren.jointo

import androidx.compose.ui.window.FrameWindowScope

internal suspend fun FrameWindowScope.sendKeys(spec: String) {
    DevInput.runKeys(window, spec)
}
