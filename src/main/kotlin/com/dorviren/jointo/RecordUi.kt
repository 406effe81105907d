/*
 * Builds the lists of displays and windows available for recording, and opens OS privacy settings.
 * Sources come from RecHelper when it returns any; otherwise AWT screen devices are used.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

fun recSources(): RecSources {
    RecHelper.sources()?.let { return it }
    // Fallback: one entry per AWT screen device; window list only on Windows.
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.mapIndexed { i, g ->
            val b = g.defaultConfiguration.bounds
            // The device's index becomes its id, and the horizontal scale of its default transform
            // is the scale factor.
            RecDisplay(i.toLong(), b.x, b.y, b.width, b.height, g.defaultConfiguration.defaultTransform.scaleX)
        }
    }.getOrElse { emptyList() }
    return RecSources(screens, if (AppDirs.isWindows) RecWin.windows() else emptyList(), true, false)
}

fun openScreenRecordingSettings() {
    // Launch errors are swallowed.
    runCatching {
        when {
            AppDirs.isMac -> ProcessBuilder("open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_ScreenCapture").start()
            AppDirs.isWindows -> ProcessBuilder("cmd", "/c", "start",
                "", "ms-settings:privacy-broadfilesystemaccess").start()
            else -> null
        }
    }
}

// Best-effort Jointo window bounds in screen coordinates.
fun jointoWindowRect(): java.awt.Rectangle? {
    val w = AppWindow.window ?: return null
    // Any exception while reading the position returns null.
    return runCatching {
        java.awt.Rectangle(w.locationOnScreen.x, w.locationOnScreen.y, w.width, w.height)
    }.getOrNull()
}
