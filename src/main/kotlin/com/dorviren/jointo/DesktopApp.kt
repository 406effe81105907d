package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect

/**
 * The app inside a window: [Root] with its screens. A pinned window passes [projectId] and opens
 * that project. [onJobSubmitted] is told of each job sent off from this window ([AppActivities]),
 * [onRequestStop] of each activity the user asks to stop, [onSwitchActivity] of a project the user
 * moves to a window of its own. With [intro] the splash and first-run onboarding come first.
 */
@Composable
fun DesktopApp(
    store: ProjectStore,
    films: FilmStore,
    projectId: String? = null,
    onJobSubmitted: () -> Unit = {},
    onRequestStop: (String) -> Unit = {},
    onSwitchActivity: (String) -> Unit = {},
    intro: Boolean = true,
) {
    SideEffect {
        AppActivities.onJob = onJobSubmitted
        AppActivities.onStop = onRequestStop
        AppActivities.onSwitch = onSwitchActivity
    }
    Root(store, films, projectId, intro)
}
