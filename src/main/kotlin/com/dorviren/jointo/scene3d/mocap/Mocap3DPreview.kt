/*
 * Starts a Compose desktop application with a single window that shows Mocap3DScreen.
 */
package com.dorviren.jointo.scene3d.mocap

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** Masaüstü önizleme penceresi. */
object Mocap3DPreview {
    fun main() = application {
        // Closing the window calls exitApplication, which ends the application and lets main
        // return.
        Window(onCloseRequest = ::exitApplication, title = "Jointo Mocap 3B · Preview") {
            Mocap3DScreen()
        }
    }
}
