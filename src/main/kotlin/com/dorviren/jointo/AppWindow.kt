/*
 * Shared holder for the app's Compose window, null until something assigns it.
 */
package com.dorviren.jointo

import androidx.compose.ui.awt.ComposeWindow

object AppWindow {
    var window: ComposeWindow? = null
}
