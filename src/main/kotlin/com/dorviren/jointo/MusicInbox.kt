/*
 * Holds Compose state for the newest music notice and a list of up to 20 notices that carry a
 * project id. post applies both updates on the Swing event thread, unless the app is headless or
 * already on that thread.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities

object MusicInbox {
    class Notice(val title: String, val name: String, val projectId: String?, val cloudId: String?, val at: Long = System.currentTimeMillis())

    var notice by mutableStateOf<Notice?>(null)
    var received by mutableStateOf<List<Notice>>(emptyList())
        private set

    fun post(n: Notice) {
        val f = { notice = n
            if (n.projectId != null) received = (listOf(n) + received.filter { it.projectId != n.projectId }).take(20) }
        if (!GraphicsEnvironment.isHeadless() && !SwingUtilities.isEventDispatchThread())
            SwingUtilities.invokeLater(f) else f()
    }
}
