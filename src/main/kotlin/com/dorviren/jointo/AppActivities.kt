package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The activities running in the app: the tool tabs ([Tabs], [ToolTabs]) and the jobs sent off. The
 * window hooks are set by [DesktopApp].
 */
object AppActivities {
    /** Jobs submitted since the start. */
    var jobs by mutableIntStateOf(0)
        private set
    var onJob: () -> Unit = {}
    var onStop: (String) -> Unit = {}
    var onSwitch: (String) -> Unit = {}

    /** The tab title of activity [id], else the id itself. */
    fun name(id: String): String = Tabs.open.firstOrNull { it.id == id }?.title ?: id

    /** Ends activity [id]: its tool tab and its content go. */
    fun terminate(id: String) {
        onStop(id)
        ToolTabs.kill(id)
        Tabs.forget(id)
    }

    fun recordJob() { jobs++ }
}
